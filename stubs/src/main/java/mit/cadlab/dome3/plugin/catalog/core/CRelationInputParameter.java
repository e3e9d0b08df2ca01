package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the catalog model: an input of a relation, computed by its mapping script.
 */
public class CRelationInputParameter extends CParameter {

    CRelationInputParameter(String name, CRelation relation) {
        super(name, relation);
    }

    public CRelation getRelation() {
        return relation;
    }

    public CMapping getMapping() {
        return mapping;
    }

    /**
     * The qualified names of every relation parameter this one drives, through mapping scripts
     * and remote relations, transitively. The stand-in follows the same paths whatever the flag.
     */
    public List getDrivensBy(boolean flag) {
        List names = new ArrayList();
        Iterator i = relation.impl.namingService.downstream(Collections.singletonList(this)).iterator();
        while (i.hasNext()) {
            CParameter p = (CParameter) i.next();
            if (p.relation != null) {
                names.add(p.getQualifiedName());
            }
        }
        return names;
    }
}
