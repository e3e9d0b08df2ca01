package edu.iupui.rg.ucum.units;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stand-in for the UCUM units library: reads a unit table, one unit a line as "category, name,
 * description, factor to its base unit, base dimension", into UnitAtom.
 */
public class UnitTab {

    public static void read(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().equals("")) {
                continue;
            }
            String[] f = line.split(",");
            if (f.length != 5) {
                throw new IOException("Invalid unit table line: " + line);
            }
            try {
                UnitAtom atom = new UnitAtom(f[0].trim(), f[1].trim(), f[2].trim(), Double.parseDouble(f[3].trim()), f[4].trim());
                UnitAtom.units.put(atom.name, atom);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid unit factor in line: " + line);
            }
        }
    }
}
