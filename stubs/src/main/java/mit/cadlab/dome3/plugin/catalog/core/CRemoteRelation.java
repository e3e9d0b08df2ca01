package mit.cadlab.dome3.plugin.catalog.core;

import java.util.List;
import java.util.Map;

import mit.cadlab.dome3.api.DomeConnection;

import org.json.simple.JSONObject;

/**
 * Stand-in for the catalog model: a relation that is an interface of a model on a DOME server,
 * run through the DomeConnection it was configured with.
 */
public class CRemoteRelation extends CRelation {
    String serverPort;
    String user;
    String password;
    String space;
    String interfacePath;
    DomeConnection conn;

    CRemoteRelation(String name, String alias, CImplementation impl) {
        super(name, alias, impl);
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public void setInterfacePath(String interfacePath) {
        this.interfacePath = interfacePath;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getUser() {
        return user;
    }

    public String getSpace() {
        return space;
    }

    public String getInterfacePath() {
        return interfacePath;
    }

    /**
     * Adds the server interface's inputs and outputs with their type, default value and unit.
     */
    public void configureRemoteRelationUsingRuntimeInterfaceInformation(DomeConnection conn) {
        this.conn = conn;
        JSONObject iface = conn.getInterface(space, interfacePath);
        List ins = (List) iface.get("inputs");
        for (int i = 0; i < ins.size(); i++) {
            describe(addInput((String) ((JSONObject) ins.get(i)).get("name")), (JSONObject) ins.get(i));
        }
        List outs = (List) iface.get("outputs");
        for (int i = 0; i < outs.size(); i++) {
            CParameter p = new CRelationOutputParameter((String) ((JSONObject) outs.get(i)).get("name"), this);
            outputs.put(p.getName(), p);
            describe(p, (JSONObject) outs.get(i));
        }
    }

    private void describe(CParameter p, JSONObject desc) {
        p.setDataType(desc.containsKey("type") ? (String) desc.get("type") : "Real");
        p.setDefaultValue(String.valueOf(desc.get("value")));
        p.setUnit(desc.containsKey("unit") ? (String) desc.get("unit") : "1");
    }

    /**
     * Runs the interface on the server with the input values given by name, and answers the
     * output values by name.
     */
    public Map run(Map inputValues) {
        return conn.runInterface(space, interfacePath, inputValues);
    }
}
