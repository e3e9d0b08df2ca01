package mit.cadlab.dome3.api.build;

/**
 * Stand-in for the DOME model API: a Boolean parameter.
 */
public class BooleanParameter extends Parameter {

    public BooleanParameter(String name) {
        super(name, DataTypeConstants.BOOLEAN);
    }

    public boolean getValue() {
        return ((Boolean) value).booleanValue();
    }
}
