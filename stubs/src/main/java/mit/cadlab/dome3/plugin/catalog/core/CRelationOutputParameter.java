package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: an output of a relation, computed when the relation runs.
 */
public class CRelationOutputParameter extends CParameter {

    CRelationOutputParameter(String name, CRelation relation) {
        super(name, relation);
    }

    public CRelation getRelation() {
        return relation;
    }
}
