package mit.cadlab.dome3.api.build;

import edu.iupui.rg.ucum.units.UnitAtom;

import java.util.Vector;

/**
 * Stand-in for the DOME model API: a Vector parameter.
 */
public class VectorParameter extends Parameter {

    public VectorParameter(String name) {
        super(name, DataTypeConstants.VECTOR);
    }

    public Vector getValue() {
        return (Vector) value;
    }

    /**
     * The description of the unit, e.g. "meter".
     */
    public String getUnitLabel() {
        return UnitAtom.getUnitDescription(unit);
    }
}
