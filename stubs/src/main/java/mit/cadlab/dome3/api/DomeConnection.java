package mit.cadlab.dome3.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mit.cadlab.dome3.util.DomeException;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for a connection to the DOME server that runs remote models. The server is a folder,
 * set by the system property dome.server.root (default stubs/dome-server), that holds each
 * interface in space S at interface path P as the JSON file S/P.json: its inputs and outputs with
 * their types, default values and units, and for each output the formula over the inputs that
 * running the interface computes.
 */
public class DomeConnection {
    static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

    String server;

    public DomeConnection(String user, String password, String server) {
        // sign-in is not checked: the stand-in server has no accounts
        this.server = server;
    }

    /**
     * The interface description, {"inputs": [...], "outputs": [...]}.
     */
    public JSONObject getInterface(String space, String path) {
        File f = new File(System.getProperty("dome.server.root", "stubs/dome-server"), space + "/" + path + ".json");
        if (!f.isFile()) {
            throw new DomeException("No interface '" + path + "' in space '" + space + "' on the DOME server " + server + ".");
        }
        try {
            Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
            try {
                return (JSONObject) new JSONParser().parse(r);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new DomeException("Could not read the interface " + path + ": " + e.getMessage());
        } catch (ParseException e) {
            throw new DomeException("The interface " + path + " is not valid JSON: " + e);
        }
    }

    /**
     * Runs the interface: each output's formula is computed from the input values, given by name.
     */
    public Map runInterface(String space, String path, Map inputValues) {
        List outputs = (JSONArray) getInterface(space, path).get("outputs");
        MapContext context = new MapContext(new HashMap(inputValues));
        Map results = new HashMap();
        for (int i = 0; i < outputs.size(); i++) {
            JSONObject out = (JSONObject) outputs.get(i);
            String formula = (String) out.get("formula");
            try {
                results.put(out.get("name"), JEXL.createExpression(formula).evaluate(context));
            } catch (JexlException e) {
                throw new DomeException("Could not compute " + out.get("name") + " = " + formula + " in " + path + ": " + e.getMessage());
            }
        }
        return results;
    }
}
