package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the catalog runtime's naming service of an implementation: resolves qualified
 * names ("A.x" for relations, "itf.x" for the interface) and the names in mapping scripts, where a
 * bare name is an input of a local relation, and sorts relation parameters by how scripts use
 * them.
 */
public class CNamingService {
    static final Pattern NAME = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*)(\\.\\w+)?");

    CImplementation impl;

    CNamingService(CImplementation impl) {
        this.impl = impl;
    }

    public CRelation getRelation(String alias) {
        return (CRelation) impl.relations.get(alias);
    }

    /**
     * The relation or interface parameter of that qualified name, or null.
     */
    public CParameter getParameter(String qualifiedName) {
        int dot = qualifiedName.indexOf('.');
        if (dot == -1) {
            return null;
        }
        String head = qualifiedName.substring(0, dot);
        String pname = qualifiedName.substring(dot + 1);
        if (head.equals("itf")) {
            CParameter p = impl.parent.getInputParameter(pname);
            return (p != null) ? p : impl.parent.getOutputParameter(pname);
        }
        CRelation rel = getRelation(head);
        if (rel == null) {
            return null;
        }
        CParameter p = rel.getInputParameter(pname);
        return (p != null) ? p : rel.getOutputParameter(pname);
    }

    public CRelationInputParameter getRelationInputParameter(String qualifiedName) {
        CParameter p = getParameter(qualifiedName);
        return (p instanceof CRelationInputParameter) ? (CRelationInputParameter) p : null;
    }

    public CInterfaceOutputParameter getInterfaceOutputParameter(String qualifiedName) {
        CParameter p = getParameter(qualifiedName);
        return (p instanceof CInterfaceOutputParameter) ? (CInterfaceOutputParameter) p : null;
    }

    /**
     * Rewrites the script with each name that resolves to a parameter replaced by a variable
     * "v0", "v1"..., which bindings maps to that parameter.
     */
    public String bindScript(String script, Map bindings) {
        Matcher m = NAME.matcher(script);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            CParameter p = (m.group(2) != null) ? getParameter(m.group()) : getLocalParameter(m.group());
            if (p != null) {
                String var = "v" + bindings.size();
                bindings.put(var, p);
                m.appendReplacement(sb, var);
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private CParameter getLocalParameter(String pname) {
        Iterator i = impl.relations.values().iterator();
        while (i.hasNext()) {
            CRelation rel = (CRelation) i.next();
            if (rel instanceof CLocalRelation && rel.inputs.containsKey(pname)) {
                return (CParameter) rel.inputs.get(pname);
            }
        }
        return null;
    }

    Collection readBy(CParameter p) {
        Map bindings = new HashMap();
        bindScript(p.mapping.script, bindings);
        return bindings.values();
    }

    List relationParameters(boolean inputs) {
        List params = new ArrayList();
        Iterator i = impl.relations.values().iterator();
        while (i.hasNext()) {
            CRelation rel = (CRelation) i.next();
            params.addAll(inputs ? rel.inputs.values() : rel.outputs.values());
        }
        return params;
    }

    /**
     * Every relation input and interface output, the parameters that carry a mapping script.
     */
    public List scriptedParameters() {
        List params = relationParameters(true);
        params.addAll(impl.parent.outputs.values());
        return params;
    }

    /**
     * Every parameter computed from the given ones, through mapping scripts and remote relations
     * (each output of a remote relation depends on all its inputs), transitively, in the order
     * they are reached.
     */
    public Set downstream(Collection starts) {
        Set found = new LinkedHashSet();
        LinkedList queue = new LinkedList(starts);
        List scripted = scriptedParameters();
        while (!queue.isEmpty()) {
            CParameter p = (CParameter) queue.removeFirst();
            List next = new ArrayList();
            if (p instanceof CRelationInputParameter && p.relation instanceof CRemoteRelation) {
                next.addAll(p.relation.outputs.values());
            }
            for (int i = 0; i < scripted.size(); i++) {
                CParameter q = (CParameter) scripted.get(i);
                if (readBy(q).contains(p)) {
                    next.add(q);
                }
            }
            for (int i = 0; i < next.size(); i++) {
                if (found.add(next.get(i))) {
                    queue.add(next.get(i));
                }
            }
        }
        return found;
    }

    /**
     * Clears the relation input scripts that read interface parameters and the interface output
     * scripts; scripts between relations stay.
     */
    public void clearAllMappingsBetweenInterfaceAndRelations() {
        List params = scriptedParameters();
        for (int i = 0; i < params.size(); i++) {
            CParameter p = (CParameter) params.get(i);
            if (p.relation == null || p.mapping.script.indexOf("itf.") != -1) {
                p.mapping.script = "";
            }
        }
    }

    private Set readByRelationInputs() {
        Set read = new HashSet();
        List ins = relationParameters(true);
        for (int i = 0; i < ins.size(); i++) {
            read.addAll(readBy((CParameter) ins.get(i)));
        }
        return read;
    }

    /**
     * Relation inputs that no script drives.
     */
    public List queryIndependentParameters() {
        List params = new ArrayList();
        List ins = relationParameters(true);
        for (int i = 0; i < ins.size(); i++) {
            if (((CParameter) ins.get(i)).mapping.script.equals("")) {
                params.add(ins.get(i));
            }
        }
        return params;
    }

    /**
     * Relation inputs driven by a script, and relation outputs that some script reads.
     */
    public List queryIntermediateParameters() {
        List params = relationParameters(true);
        params.removeAll(queryIndependentParameters());
        List outs = relationParameters(false);
        outs.retainAll(readByRelationInputs());
        params.addAll(outs);
        return params;
    }

    /**
     * Relation outputs that no script reads.
     */
    public List queryResultParameters() {
        List outs = relationParameters(false);
        outs.removeAll(readByRelationInputs());
        return outs;
    }

    public List queryIndeterminateParameters() {
        // the stand-in tells no parameter apart as indeterminate
        return new ArrayList();
    }
}
