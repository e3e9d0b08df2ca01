package mit.cadlab.dome3.plugin.catalog.core.dataobject;

/**
 * Stand-in for the catalog runtime's Real value.
 */
public class CReal extends CDataObject {

    CReal(String unit) {
        super(unit);
    }

    public void setValue(Object value) {
        setDoubleValue(((Number) value).doubleValue());
    }

    public void setDoubleValue(double value) {
        this.value = Double.valueOf(value);
    }
}
