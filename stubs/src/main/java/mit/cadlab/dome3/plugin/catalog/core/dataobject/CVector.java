package mit.cadlab.dome3.plugin.catalog.core.dataobject;

/**
 * Stand-in for the catalog runtime's Vector value, held as a single row.
 */
public class CVector extends CDataObject {

    CVector(String unit) {
        super(unit);
    }

    /**
     * Takes the text form "[1 2 3]".
     */
    public void setVectorValue(String text) {
        value = rows(text);
    }
}
