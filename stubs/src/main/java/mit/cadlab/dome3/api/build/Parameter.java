package mit.cadlab.dome3.api.build;

/**
 * Stand-in for the DOME model API: a parameter of a plug-in model or of one of its interfaces.
 * The value and the unit name are read and written by PluginModel.
 */
public class Parameter {
    String name;
    String dataType;
    Object value;
    String unit = "1";

    public Parameter(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
