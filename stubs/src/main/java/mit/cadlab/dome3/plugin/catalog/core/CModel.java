package mit.cadlab.dome3.plugin.catalog.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the catalog model: a named model and its interfaces.
 */
public class CModel {
    String name;
    List interfaces = new ArrayList();

    public CModel(String name) {
        this.name = name;
    }

    public CInterface addInterface(String iname) {
        CInterface iface = new CInterface(iname, this);
        interfaces.add(iface);
        return iface;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List getInterfaces() {
        return interfaces;
    }
}
