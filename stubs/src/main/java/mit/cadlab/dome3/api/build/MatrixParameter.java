package mit.cadlab.dome3.api.build;

import edu.iupui.rg.ucum.units.UnitAtom;

import java.util.Vector;

/**
 * Stand-in for the DOME model API: a Matrix parameter.
 */
public class MatrixParameter extends Parameter {

    public MatrixParameter(String name) {
        super(name, DataTypeConstants.MATRIX);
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
