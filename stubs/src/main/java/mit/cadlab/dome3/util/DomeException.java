package mit.cadlab.dome3.util;

/**
 * Stand-in for the DOME runtime's unchecked exception.
 */
public class DomeException extends RuntimeException {
    public DomeException(String message) {
        super(message);
    }
}
