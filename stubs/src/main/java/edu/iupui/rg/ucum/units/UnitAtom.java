package edu.iupui.rg.ucum.units;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Stand-in for the UCUM units library: one row of the unit table that UnitTab reads, and the
 * table itself, keyed by unit name.
 */
public class UnitAtom {
    static LinkedHashMap units = new LinkedHashMap();

    String category;
    String name;
    String description;
    double factor;
    String dimension;

    UnitAtom(String category, String name, String description, double factor, String dimension) {
        this.category = category;
        this.name = name;
        this.description = description;
        this.factor = factor;
        this.dimension = dimension;
    }

    static UnitAtom get(String name) {
        return (UnitAtom) units.get(name);
    }

    /**
     * Null when the name is not in the table.
     */
    public static String getUnitDescription(String name) {
        UnitAtom atom = get(name);
        return (atom == null) ? null : atom.description;
    }

    public static String getUnitDescriptionFromName(String name) {
        return getUnitDescription(name);
    }

    public static String getUnitNameFromDescription(String description) {
        Iterator i = units.values().iterator();
        while (i.hasNext()) {
            UnitAtom atom = (UnitAtom) i.next();
            if (atom.description.equals(description)) {
                return atom.name;
            }
        }
        return null;
    }

    public static Collection getAllUnits() {
        return units.values();
    }

    public static HashMap getCategorizedUnitDescriptions() {
        HashMap categories = new HashMap();
        Iterator i = units.values().iterator();
        while (i.hasNext()) {
            UnitAtom atom = (UnitAtom) i.next();
            if (!categories.containsKey(atom.category)) {
                categories.put(atom.category, new ArrayList());
            }
            ((ArrayList) categories.get(atom.category)).add(atom.description);
        }
        return categories;
    }
}
