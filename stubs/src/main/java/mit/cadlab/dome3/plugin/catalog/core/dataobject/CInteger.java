package mit.cadlab.dome3.plugin.catalog.core.dataobject;

/**
 * Stand-in for the catalog runtime's Integer value; a double is rounded to the nearest integer.
 */
public class CInteger extends CDataObject {

    CInteger(String unit) {
        super(unit);
    }

    public void setValue(Object value) {
        setDoubleValue(((Number) value).doubleValue());
    }

    public void setDoubleValue(double value) {
        this.value = Integer.valueOf((int) Math.round(value));
    }
}
