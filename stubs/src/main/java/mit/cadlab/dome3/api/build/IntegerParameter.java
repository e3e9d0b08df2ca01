package mit.cadlab.dome3.api.build;

import edu.iupui.rg.ucum.units.UnitAtom;

/**
 * Stand-in for the DOME model API: a Integer parameter.
 */
public class IntegerParameter extends Parameter {

    public IntegerParameter(String name) {
        super(name, DataTypeConstants.INTEGER);
    }

    public int getValue() {
        return ((Integer) value).intValue();
    }

    /**
     * The description of the unit, e.g. "meter".
     */
    public String getUnitLabel() {
        return UnitAtom.getUnitDescription(unit);
    }
}
