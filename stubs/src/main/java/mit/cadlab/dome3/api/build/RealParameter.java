package mit.cadlab.dome3.api.build;

import edu.iupui.rg.ucum.units.UnitAtom;

/**
 * Stand-in for the DOME model API: a Real parameter.
 */
public class RealParameter extends Parameter {

    public RealParameter(String name) {
        super(name, DataTypeConstants.REAL);
    }

    public double getValue() {
        return ((Double) value).doubleValue();
    }

    /**
     * The description of the unit, e.g. "meter".
     */
    public String getUnitLabel() {
        return UnitAtom.getUnitDescription(unit);
    }
}
