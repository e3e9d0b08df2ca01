package edu.iupui.rg.ucum.units;

/**
 * Stand-in for the UCUM units library: a unit of the table read by UnitTab. Units are equivalent
 * when they share a base dimension, and convert through their factors to it.
 */
public class Unit {
    UnitAtom atom;

    public Unit(String name) {
        atom = UnitAtom.get(name);
        if (atom == null) {
            throw new IllegalArgumentException("Unknown unit: " + name);
        }
    }

    public boolean equivalent(Unit u) {
        return atom.dimension.equals(u.atom.dimension);
    }

    public String getName() {
        return atom.name;
    }

    /**
     * Converts v, given in the unit from, into this unit.
     */
    public double convertFrom(double v, Unit from) {
        if (!equivalent(from)) {
            throw new IllegalArgumentException("Cannot convert from " + from.getName() + " to " + getName());
        }
        return v * from.atom.factor / atom.factor;
    }
}
