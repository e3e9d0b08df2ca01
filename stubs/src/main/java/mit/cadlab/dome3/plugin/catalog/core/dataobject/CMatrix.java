package mit.cadlab.dome3.plugin.catalog.core.dataobject;

/**
 * Stand-in for the catalog runtime's Matrix value, held as a list of rows.
 */
public class CMatrix extends CDataObject {

    CMatrix(String unit) {
        super(unit);
    }

    /**
     * Takes the text form "[1 2;3 4]".
     */
    public void setMatrixValue(String text) {
        value = rows(text);
    }
}
