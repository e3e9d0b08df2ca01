package mit.cadlab.dome3.plugin.catalog.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mit.cadlab.dome3.plugin.catalog.core.CImplementation;
import mit.cadlab.dome3.plugin.catalog.core.CInterfaceOutputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CNamingService;
import mit.cadlab.dome3.plugin.catalog.core.CParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRelation;
import mit.cadlab.dome3.plugin.catalog.core.CRelationInputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRelationOutputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRemoteRelation;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CDataObject;
import mit.cadlab.dome3.util.DomeException;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/**
 * Stand-in for the catalog runtime: evaluates an implementation. Each interface and relation
 * parameter has a data object, made from its type, default value and unit when first needed.
 * Mapping scripts are computed in dependency order and each remote relation runs once all its
 * inputs are ready; a script that is one name copies that value, converted between the units.
 */
public class EvaluationContext {
    static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

    CImplementation impl;
    String workingDirectory;
    List listeners = new ArrayList();
    Map dataObjects = new LinkedHashMap();
    List tracker = new ArrayList();

    public EvaluationContext(CImplementation impl) {
        this.impl = impl;
    }

    public void setWorkingDirectory(String dir) {
        // kept for relations that write files; the stand-in's relations write none
        workingDirectory = dir;
    }

    public void addEvaluationListener(EvaluationListener l) {
        listeners.add(l);
    }

    public CNamingService getNamingService() {
        return impl.getNamingService();
    }

    /**
     * The names of the parameters that the last evaluation computed, in order.
     */
    public List getEvaluationTracker() {
        return tracker;
    }

    public Map getDataObjectMap() {
        return dataObjects;
    }

    public CDataObject getInterfaceDataObject(String name) {
        return getDataObject("itf." + name);
    }

    CDataObject getDataObject(String qualifiedName) {
        CDataObject d = (CDataObject) dataObjects.get(qualifiedName);
        if (d == null) {
            CParameter p = getNamingService().getParameter(qualifiedName);
            if (p == null) {
                throw new DomeException("Unknown parameter: " + qualifiedName);
            }
            d = CDataObject.create(p.getDataType(), p.getDefaultValue(), p.getUnit());
            dataObjects.put(qualifiedName, d);
        }
        return d;
    }

    /**
     * Drops the data objects, so they are made again from the current parameters and units.
     */
    public void refresh() {
        dataObjects.clear();
    }

    public void close() {
        listeners.clear();
        dataObjects.clear();
    }

    /**
     * Computes every mapping script and runs every remote relation.
     */
    public void evaluate() {
        List all = new ArrayList();
        List scripted = getNamingService().scriptedParameters();
        for (int i = 0; i < scripted.size(); i++) {
            if (!script((CParameter) scripted.get(i)).equals("")) {
                all.add(scripted.get(i));
            }
        }
        List rels = impl.getRelations();
        for (int i = 0; i < rels.size(); i++) {
            if (rels.get(i) instanceof CRemoteRelation) {
                all.addAll(((CRelation) rels.get(i)).getOutputParameters());
            }
        }
        run(all);
    }

    /**
     * Recomputes what depends on the named interface inputs.
     */
    public void evaluate(Set ifaceInputNames) {
        List starts = new ArrayList();
        Iterator i = ifaceInputNames.iterator();
        while (i.hasNext()) {
            starts.add(getNamingService().getParameter("itf." + i.next()));
        }
        run(getNamingService().downstream(starts));
    }

    private String script(CParameter p) {
        if (p instanceof CRelationInputParameter) {
            return ((CRelationInputParameter) p).getMapping().getMappingScript();
        }
        return ((CInterfaceOutputParameter) p).getMapping().getMappingScript();
    }

    private void run(Collection params) {
        Set pending = new LinkedHashSet(params);
        tracker.clear();
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).evaluationStarted();
        }
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            fireStatus(2, ((CParameter) it.next()).getQualifiedName());
        }
        boolean progress = true;
        try {
            while (!pending.isEmpty() && progress) {
                progress = false;
                Iterator i = new ArrayList(pending).iterator();
                while (i.hasNext()) {
                    CParameter p = (CParameter) i.next();
                    if (!pending.contains(p)) {
                        continue;
                    }
                    if (p instanceof CRelationOutputParameter) {
                        CRemoteRelation rel = (CRemoteRelation) ((CRelationOutputParameter) p).getRelation();
                        if (Collections.disjoint(pending, rel.getInputParameters())) {
                            runRelation(rel, pending);
                            progress = true;
                        }
                    } else {
                        Map bindings = new HashMap();
                        String expr = getNamingService().bindScript(script(p), bindings);
                        if (Collections.disjoint(pending, bindings.values())) {
                            evaluateMapping(p, expr, bindings);
                            pending.remove(p);
                            progress = true;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Evaluation failed: " + e.getMessage());
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).evaluationEnded(pending.isEmpty());
        }
    }

    private void evaluateMapping(CParameter p, String expr, Map bindings) {
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).mappingEvaluated(p.getQualifiedName());
        }
        CDataObject target = getDataObject(p.getQualifiedName());
        if (bindings.size() == 1 && expr.trim().equals("v0")) {
            target.copyFrom(getDataObject(((CParameter) bindings.get("v0")).getQualifiedName()));
        } else {
            MapContext context = new MapContext();
            Iterator i = bindings.keySet().iterator();
            while (i.hasNext()) {
                String var = (String) i.next();
                context.set(var, getDataObject(((CParameter) bindings.get(var)).getQualifiedName()).getValue());
            }
            target.setValue(JEXL.createExpression(expr).evaluate(context));
        }
        valueSet(p.getQualifiedName(), target);
    }

    private void runRelation(CRemoteRelation rel, Set pending) {
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).relationStarted(rel.getRelAlias());
        }
        Map inputs = new HashMap();
        List ins = rel.getInputParameters();
        for (int i = 0; i < ins.size(); i++) {
            CParameter p = (CParameter) ins.get(i);
            inputs.put(p.getName(), getDataObject(p.getQualifiedName()).getValue());
        }
        Map results = rel.run(inputs);
        List outs = rel.getOutputParameters();
        for (int i = 0; i < outs.size(); i++) {
            CParameter p = (CParameter) outs.get(i);
            CDataObject d = getDataObject(p.getQualifiedName());
            d.setValue(results.get(p.getName()));
            pending.remove(p);
            valueSet(p.getQualifiedName(), d);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).relationEnded(rel.getRelAlias(), true);
        }
    }

    private void valueSet(String qualifiedName, CDataObject d) {
        tracker.add(qualifiedName);
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).parameterValueChanged(d.getValue(), qualifiedName);
        }
        fireStatus(1, qualifiedName);
    }

    private void fireStatus(int status, String qualifiedName) {
        for (int i = 0; i < listeners.size(); i++) {
            ((EvaluationListener) listeners.get(i)).parameterStatusChanged(status, qualifiedName);
        }
    }
}
