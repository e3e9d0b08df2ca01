package mit.cadlab.dome3.api.build;

/**
 * Stand-in for the DOME model API: a File parameter, such as the setup file of a plug-in model.
 */
public class FileParameter extends Parameter {

    public FileParameter(String name) {
        super(name, DataTypeConstants.FILE);
    }

    public String getPath() {
        return (String) value;
    }

    public void setPath(String path) {
        value = path;
    }
}
