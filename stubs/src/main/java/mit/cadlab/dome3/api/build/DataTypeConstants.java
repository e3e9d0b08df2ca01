package mit.cadlab.dome3.api.build;

/**
 * Stand-in for the DOME model API: the names of the parameter data types.
 */
public class DataTypeConstants {
    public static final String REAL = "Real";
    public static final String INTEGER = "Integer";
    public static final String MATRIX = "Matrix";
    public static final String VECTOR = "Vector";
    public static final String ENUMERATION = "Enumeration";
    public static final String FILE = "File";
    public static final String BOOLEAN = "Boolean";
}
