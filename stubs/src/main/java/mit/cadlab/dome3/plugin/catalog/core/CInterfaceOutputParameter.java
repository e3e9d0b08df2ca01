package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: an output of the interface, computed by its mapping script.
 */
public class CInterfaceOutputParameter extends CParameter {

    CInterfaceOutputParameter(String name) {
        super(name, null);
    }

    public CMapping getMapping() {
        return mapping;
    }
}
