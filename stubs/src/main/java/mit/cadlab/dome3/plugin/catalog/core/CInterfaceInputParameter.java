package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: an input of the interface, set by the user.
 */
public class CInterfaceInputParameter extends CParameter {

    CInterfaceInputParameter(String name) {
        super(name, null);
    }
}
