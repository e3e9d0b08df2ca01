package mit.cadlab.dome3.util;

/**
 * Stand-in for the DOME runtime's unchecked error.
 */
public class DomeError extends RuntimeException {
    public DomeError(String message) {
        super(message);
    }
}
