package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the catalog model: an interface of a catalog model, its input and output
 * parameters, and the implementations that compute its outputs.
 */
public class CInterface {
    String name;
    CModel model;
    List implementations = new ArrayList();
    LinkedHashMap inputs = new LinkedHashMap();
    LinkedHashMap outputs = new LinkedHashMap();

    CInterface(String name, CModel model) {
        this.name = name;
        this.model = model;
    }

    public CImplementation addImplementation(String iname) {
        CImplementation impl = new CImplementation(iname, this);
        implementations.add(impl);
        return impl;
    }

    public CInterfaceInputParameter addInputParameter(String pname) {
        CInterfaceInputParameter p = new CInterfaceInputParameter(pname);
        inputs.put(pname, p);
        return p;
    }

    public CInterfaceOutputParameter addOutputParameter(String pname) {
        CInterfaceOutputParameter p = new CInterfaceOutputParameter(pname);
        outputs.put(pname, p);
        return p;
    }

    public CInterfaceInputParameter getInputParameter(String pname) {
        return (CInterfaceInputParameter) inputs.get(pname);
    }

    public CInterfaceOutputParameter getOutputParameter(String pname) {
        return (CInterfaceOutputParameter) outputs.get(pname);
    }

    public List getInputParameterNames() {
        return new ArrayList(inputs.keySet());
    }

    public List getOutputParameterNames() {
        return new ArrayList(outputs.keySet());
    }

    public void removeAllInputParameters() {
        inputs.clear();
    }

    public void removeAllOutputParameters() {
        outputs.clear();
    }

    public void synchronizeInterfaceParametersOfAllImplementations() {
        // nothing to copy: the implementations read this interface's parameters directly
    }

    public void setDependenciesFromImplementations() {
        // nothing to store: the stand-in traces dependencies from the mapping scripts when asked
    }

    public CModel getParentModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public List getImplementations() {
        return implementations;
    }

    public String toString() {
        return name + " " + inputs.keySet() + " -> " + outputs.keySet();
    }
}
