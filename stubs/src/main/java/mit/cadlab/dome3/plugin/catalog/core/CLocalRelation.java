package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: a relation that lives in the catalog model itself; here it
 * holds parameters that mapping scripts read by their bare names.
 */
public class CLocalRelation extends CRelation {

    CLocalRelation(String name, String alias, CImplementation impl) {
        super(name, alias, impl);
    }

    public CRelationInputParameter addInputParameter(String pname) {
        return addInput(pname);
    }

    public void removeInputParameter(String pname) {
        inputs.remove(pname);
    }
}
