package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the catalog model: a relation of an implementation, known by its alias, with its
 * input and output parameters in the order they were added.
 */
public class CRelation {
    String name;
    String alias;
    CImplementation impl;
    LinkedHashMap inputs = new LinkedHashMap();
    LinkedHashMap outputs = new LinkedHashMap();

    CRelation(String name, String alias, CImplementation impl) {
        this.name = name;
        this.alias = alias;
        this.impl = impl;
    }

    CRelationInputParameter addInput(String pname) {
        CRelationInputParameter p = new CRelationInputParameter(pname, this);
        inputs.put(pname, p);
        return p;
    }

    public String getName() {
        return name;
    }

    public String getRelAlias() {
        return alias;
    }

    public List getInputParameters() {
        return new ArrayList(inputs.values());
    }

    public List getOutputParameters() {
        return new ArrayList(outputs.values());
    }

    public List getInputParameterNames() {
        return new ArrayList(inputs.keySet());
    }

    public List getOutputParameterNames() {
        return new ArrayList(outputs.keySet());
    }

    public CRelationInputParameter getInputParameter(String pname) {
        return (CRelationInputParameter) inputs.get(pname);
    }

    public CRelationOutputParameter getOutputParameter(String pname) {
        return (CRelationOutputParameter) outputs.get(pname);
    }
}
