package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog runtime's log: prints only when debug is on.
 */
public class CLog {
    static boolean debug = false;

    public static void log(String message) {
        if (debug) {
            System.out.println(message);
        }
    }

    public static void setDebug(boolean debug) {
        CLog.debug = debug;
    }
}
