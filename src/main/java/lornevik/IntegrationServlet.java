/*
 * Exposes a per-session IntegrationContext as one HTTP endpoint that dispatches on "action", the
 * same way the build endpoint does. doPost finds or creates the context, act maps form fields onto
 * the matching context method, and toJson turns the results into json-simple values before
 * writing; those results may be arrays, nested lists and JSON object texts. Runtime failures are
 * answered as 400 with {"error": message}, while "save" streams a file and returns null. load
 * replays a saved XML document through the same context methods: resources first, then instances,
 * extra parameters and link definitions, so each step finds what the earlier ones created.
 */
package lornevik;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mit.cadlab.dome3.DomeInit;
import mit.cadlab.dome3.api.DomeConnection;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Serves IntegrationContext over HTTP: the request names the method in "action" and passes its
 * arguments as form fields. Each HTTP session has its own context.
 */
@WebServlet("/integration")
public class IntegrationServlet extends HttpServlet {
    /**
     * Contexts keyed by HTTP session id; "cleanup" removes an entry.
     */
    ModelStorage contexts = new ModelStorage();
    File folder;
    
    public void init() {
        // DOME is set up once per JVM; the check keeps a second servlet or an earlier test from
        // initializing it again.
        if (!DomeInit.isInitialized())
            DomeInit.initializeDOME();
        // Working folder for runSim, save and saveAsCatalogModel; runSim creates a sub folder
        // named by the session id inside it.
        folder = new File((File) getServletContext().getAttribute("javax.servlet.context.tempdir"), "integration");
        folder.mkdirs();
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPost(req, resp);
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sessid = req.getSession(true).getId();
        // Unlike the build endpoint, no directory is stored on the context; the folder path is
        // passed into each call that writes files.
        IntegrationContext ctx = (IntegrationContext) contexts.get(sessid);
        if (ctx == null) {
            ctx = new IntegrationContext(sessid);
            contexts.put(sessid, ctx);
        }
        Object answer;
        try {
            answer = act(req.getParameter("action"), req, resp, ctx);
        } catch (RuntimeException e) {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            answer = error;
        }
        if (answer != null) {
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            // The error object is a map, so toJson passes it through unchanged.
            resp.getWriter().write(JSONValue.toJSONString(toJson(answer)));
        }
    }
    
    /**
     * Arrays become lists, and the JSON object texts that IntegrationContext builds become
     * objects; json-simple writes lists and maps as they are.
     */
    private Object toJson(Object o) {
        // Object arrays such as the String[] link rows become Lists so the list branch handles
        // them; the row for "B.area = A.area" is written as ["B::area,A::area","B.area =
        // A.area","1","map"].
        if (o instanceof Object[]) {
            o = Arrays.asList((Object[]) o);
        }
        // Recursion handles nested lists, such as the simulation view groups that hold lists of
        // JSON texts.
        if (o instanceof List) {
            JSONArray arr = new JSONArray();
            for (int i=0; i<((List) o).size(); i++) {
                arr.add(toJson(((List) o).get(i)));
            }
            return arr;
        } else if (o instanceof String && ((String) o).startsWith("{")) {
            return JSONValue.parse((String) o);
        }
        return o;
    }
    
    private JSONArray jsonArray(HttpServletRequest req, String name) {
        // The field holds a JSON array text, for example ["1","2"] for link ids.
        return (JSONArray) JSONValue.parse(req.getParameter(name));
    }
    
    /**
     * Answers the result, or null when the response already holds a download.
     */
    private Object act(String action, HttpServletRequest req, HttpServletResponse resp, IntegrationContext ctx) throws IOException {
        // The id is used both as the string key and as the ResourceInfo number; a non-numeric id
        // throws NumberFormatException, which doPost answers with a 400.
        if ("addResource".equals(action)) {
            String id = req.getParameter("id");
            ResourceInfo rinfo = new ResourceInfo(req.getParameter("modelname"), req.getParameter("ifacename"), req.getParameter("server"),
                req.getParameter("space"), req.getParameter("path"), req.getParameter("login"), req.getParameter("pwd"), Integer.parseInt(id));
            // The connection is built from the same login, pwd and server fields as the
            // ResourceInfo.
            return ctx.addResource(id, rinfo, new DomeConnection(req.getParameter("login"), req.getParameter("pwd"), req.getParameter("server")));
        } else if ("addIntModInstance".equals(action)) {
            return ctx.addIntModInstance(req.getParameter("resrcid"));
        } else if ("getResrcInputJsonArray".equals(action)) {
            return ctx.getResrcInputJsonArray(req.getParameter("intmodid"));
        } else if ("getResrcOutputJsonArray".equals(action)) {
            return ctx.getResrcOutputJsonArray(req.getParameter("intmodid"));
        } else if ("addRel".equals(action)) {
            // editRel below passes the existing link id instead of null, and the tests show an
            // edited link keeps its id.
            return ctx.addRel(req.getParameter("eqn"), null);
        } else if ("editRel".equals(action)) {
            return ctx.editRel(req.getParameter("eqn"), req.getParameter("linkid"));
        } else if ("mapParams".equals(action)) {
            return ctx.mapParams(jsonArray(req, "params"));
        } else if ("addNewXParam".equals(action)) {
            return ctx.addNewXParam(req.getParameter("name"), req.getParameter("val"), req.getParameter("type"), req.getParameter("unit"));
        } else if ("deleteXParam".equals(action)) {
            return ctx.deleteXParam(req.getParameter("name"), jsonArray(req, "linkids"));
        } else if ("deleteLink".equals(action)) {
            return ctx.deleteLink(req.getParameter("linkid"));
        } else if ("deleteIntModel".equals(action)) {
            return ctx.deleteIntModel(req.getParameter("intmodid"), jsonArray(req, "linkids"));
        } else if ("deleteResource".equals(action)) {
            return ctx.deleteResource(req.getParameter("resrcid"), jsonArray(req, "linkids"), jsonArray(req, "intmodids"));
        } else if ("getUnitList".equals(action)) {
            return ctx.getUnitList();
        } else if ("convert".equals(action)) {
            return ctx.convert(req.getParameter("newunit"), req.getParameter("oldunit"), req.getParameter("oldval"), req.getParameter("type"));
        } else if ("makeDefaultInterface".equals(action)) {
            return ctx.makeDefaultInterface();
        } else if ("runSim".equals(action)) {
            // runSim answers nothing itself; its results are fetched by later "getUpdates"
            // requests.
            ctx.runSim(req.getParameter("changedVals"), folder.getPath());
            return new JSONObject();
        } else if ("getUpdates".equals(action)) {
            return ctx.getUpdates();
        } else if ("save".equals(action)) {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing field saves
            // with full resource details, which load needs to rebuild connections.
            ctx.save(Boolean.valueOf(req.getParameter("useResrcIDOnly")).booleanValue(), req.getParameter("simv"),
                req.getParameter("curv"), req.getParameter("showsimv"));
            // writeSaveFile puts the file in the response, so act returns null and doPost writes
            // no JSON.
            ctx.writeSaveFile(resp, folder.getPath(), req.getParameter("filename"));
            return null;
        } else if ("load".equals(action)) {
            return load(req, ctx);
        } else if ("saveAsCatalogModel".equals(action)) {
            // The file name is taken relative to the integration folder and only the written
            // file's name is answered; for "slab" the tests get "slab-CATALOG.dml".
            String path = ctx.saveAsCatalogModel(new File(folder, req.getParameter("filename")).getPath(), req.getParameter("modelName"));
            return new File(path).getName();
        } else if ("cleanup".equals(action)) {
            ctx.cleanup();
            contexts.remove(ctx.sessid);
            return new JSONObject();
        }
        throw new RuntimeException("Unknown action: " + action);
    }
    
    /**
     * Rebuilds the integration from a file that save wrote with full resource details.
     */
    private JSONObject load(HttpServletRequest req, IntegrationContext ctx) throws IOException {
        Element root;
        try {
            // The request body is the raw saved XML, not a form field.
            root = new SAXReader().read(req.getInputStream()).getRootElement();
        } catch (DocumentException e) {
            // The checked parse exception is wrapped so that doPost answers it as a 400; a missing
            // section element leads to a NullPointerException, which is answered the same way.
            throw new RuntimeException("The file is not a saved integration: " + e.getMessage());
        }
        // Resources are loaded first because instances name them by resource id.
        Iterator i = root.element("resources").elementIterator("resource");
        while (i.hasNext()) {
            Element e = (Element) i.next();
            String id = e.attributeValue("id");
            ResourceInfo rinfo = new ResourceInfo(e.attributeValue("modelname"), e.attributeValue("ifacename"), e.attributeValue("server"),
                e.attributeValue("space"), e.attributeValue("path"), e.attributeValue("login"), e.attributeValue("pwd"), Integer.parseInt(id));
            ctx.loadResource(id, rinfo, new DomeConnection(e.attributeValue("login"), e.attributeValue("pwd"), e.attributeValue("server")));
        }
        i = root.element("resource-instances").elementIterator("instance");
        while (i.hasNext()) {
            Element e = (Element) i.next();
            // Instances keep their saved labels so the link equations below, which use labels like
            // A and B, still resolve.
            ctx.loadIntModInstance(e.attributeValue("resource-id"), e.attributeValue("label"));
        }
        i = root.element("integration-parameters").elementIterator("parameter");
        while (i.hasNext()) {
            Element e = (Element) i.next();
            // Extra parameters come before links because a definition may use one, as in
            // "B.thickness = A.width*factor".
            ctx.addNewXParam(e.attributeValue("name"), e.attributeValue("default-value"), e.attributeValue("type"), e.attributeValue("unit"));
        }
        JSONArray links = new JSONArray();
        i = root.element("link-definitions").elementIterator("definition");
        while (i.hasNext()) {
            // Each definition is replayed through addRel, and its whole answer, link row and view
            // lists, is kept for the client.
            links.add(toJson(ctx.addRel(((Element) i.next()).attributeValue("value"), null)));
        }
        Element indexes = root.element("indexes");
        // The counters are set after the replay so later instances and links continue from the
        // saved values rather than from what the replay reached.
        ctx.setLabelindex(Integer.parseInt(indexes.element("label-index").attributeValue("value")));
        ctx.setLinkid(Integer.parseInt(indexes.element("link-index").attributeValue("value")));
        // origin-id is optional in the file; when absent the context's origin id is left as it is.
        if (root.element("origin-id") != null) {
            ctx.setOriginId(root.element("origin-id").attributeValue("id"));
        }
        JSONObject answer = new JSONObject();
        answer.put("links", links);
        // The interface is rebuilt from the restored links so the client can show it straight
        // away.
        answer.put("interface", toJson(ctx.makeDefaultInterface()));
        return answer;
    }
}
