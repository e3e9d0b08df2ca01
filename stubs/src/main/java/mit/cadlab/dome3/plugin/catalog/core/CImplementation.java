package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the catalog model: an implementation of an interface, the relations that compute
 * it, known by alias, and the naming service that resolves its parameters.
 */
public class CImplementation {
    String name;
    CInterface parent;
    LinkedHashMap relations = new LinkedHashMap();
    CNamingService namingService;

    CImplementation(String name, CInterface parent) {
        this.name = name;
        this.parent = parent;
        this.namingService = new CNamingService(this);
    }

    public CRemoteRelation addRemoteRelation(String rname, String alias) {
        CRemoteRelation rel = new CRemoteRelation(rname, alias, this);
        relations.put(alias, rel);
        return rel;
    }

    public CLocalRelation addLocalRelation(String rname, String alias) {
        CLocalRelation rel = new CLocalRelation(rname, alias, this);
        relations.put(alias, rel);
        return rel;
    }

    public void removeRelation(String alias) {
        relations.remove(alias);
    }

    public CNamingService getNamingService() {
        return namingService;
    }

    public CInterface getParentInterface() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public List getRelations() {
        return new ArrayList(relations.values());
    }
}
