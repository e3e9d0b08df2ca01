package mit.cadlab.dome3;

import edu.iupui.rg.ucum.units.UnitTab;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mit.cadlab.dome3.util.CommonUnit;
import mit.cadlab.dome3.util.DomeError;

/**
 * Stand-in for the DOME runtime's start-up: reads the unit table once.
 */
public class DomeInit {
    static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initializeDOME() {
        if (initialized) {
            return;
        }
        try {
            UnitTab.read(new ByteArrayInputStream(CommonUnit.DATA.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new DomeError("Could not read the unit table: " + e.getMessage());
        }
        initialized = true;
    }
}
