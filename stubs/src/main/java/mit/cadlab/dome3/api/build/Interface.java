package mit.cadlab.dome3.api.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the DOME model API: an interface of a plug-in model. Its parameters carry the
 * interface's own names, and the map gives the model parameter behind each.
 */
public class Interface {
    String name;
    HashMap map = new HashMap();
    List inputs = new ArrayList();
    List outputs = new ArrayList();
    List indeterminates = new ArrayList();

    public Interface(String name) {
        this.name = name;
    }

    public HashMap getInterfaceParamToModelParamNameMap() {
        return map;
    }

    public List getInputParameters() {
        return inputs;
    }

    public List getOutputParameters() {
        return outputs;
    }

    public List getIndeterminateParameters() {
        return indeterminates;
    }
}
