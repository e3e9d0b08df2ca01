package mit.cadlab.dome3.plugin.catalog.core.dataobject;

import edu.iupui.rg.ucum.units.Unit;

import java.util.ArrayList;
import java.util.List;

import mit.cadlab.dome3.util.Converters;

/**
 * Stand-in for the catalog runtime's value of a parameter, in the parameter's unit. Real and
 * Integer values are numbers, Vector and Matrix values lists of rows, the others their text.
 */
public class CDataObject {
    Object value;
    String unit;

    CDataObject(String unit) {
        this.unit = unit;
    }

    /**
     * A data object of the type, holding the default value (anything from a '|' on is a note).
     */
    public static CDataObject create(String type, String defaultValue, String unit) {
        String text = (defaultValue.indexOf('|') > -1) ? defaultValue.substring(0, defaultValue.indexOf('|')) : defaultValue;
        CDataObject d;
        if (type.equals("Real")) {
            d = new CReal(unit);
        } else if (type.equals("Integer")) {
            d = new CInteger(unit);
        } else if (type.equals("Vector")) {
            d = new CVector(unit);
        } else if (type.equals("Matrix")) {
            d = new CMatrix(unit);
        } else {
            d = new CDataObject(unit);
            d.value = text;
            return d;
        }
        if (d instanceof CVector || d instanceof CMatrix) {
            d.value = rows(text);
        } else {
            d.setValue(Double.valueOf(text.trim()));
        }
        return d;
    }

    static List rows(String text) {
        List rows = new ArrayList();
        List parsed = Converters.stringToMatrix(text);
        for (int i = 0; i < parsed.size(); i++) {
            rows.add(new ArrayList((List) parsed.get(i)));
        }
        return rows;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Takes the other object's value, converted from its unit to this one's.
     */
    public void copyFrom(CDataObject from) {
        Object v = from.value;
        if (unit != null && from.unit != null && !unit.equals(from.unit)) {
            v = convert(v, new Unit(unit), new Unit(from.unit));
        }
        setValue(v);
    }

    static Object convert(Object v, Unit to, Unit from) {
        if (v instanceof Number) {
            return Double.valueOf(to.convertFrom(((Number) v).doubleValue(), from));
        } else if (v instanceof List) {
            List converted = new ArrayList();
            for (int i = 0; i < ((List) v).size(); i++) {
                converted.add(convert(((List) v).get(i), to, from));
            }
            return converted;
        }
        return v;
    }

    public String toString() {
        return value + " " + unit;
    }
}
