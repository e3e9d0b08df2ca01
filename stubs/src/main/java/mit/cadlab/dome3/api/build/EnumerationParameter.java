package mit.cadlab.dome3.api.build;

import java.util.ArrayList;

/**
 * Stand-in for the DOME model API: an Enumeration parameter, a list of named elements and the
 * index of the selected one.
 */
public class EnumerationParameter extends Parameter {
    ArrayList names = new ArrayList();
    ArrayList values = new ArrayList();
    int selection = 0;

    public EnumerationParameter(String name) {
        super(name, DataTypeConstants.ENUMERATION);
    }

    public int getSize() {
        return names.size();
    }

    public String getElementName(int i) {
        return (String) names.get(i);
    }

    public Object getElementValue(int i) {
        return values.get(i);
    }

    public int getLastSelection() {
        return selection;
    }
}
