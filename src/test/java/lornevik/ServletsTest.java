/*
 * Runs both servlets in an embedded Jetty on a free port and drives them with java.net.http
 * clients, each holding its own CookieManager, so each client is one session. The context's temp
 * directory attribute is set to a fresh folder, so the session folders the servlets make can be
 * checked on disk. Helpers post form fields or raw bodies and read answers as UTF-8 text. The
 * tests cover error answers, the build open and save cycle, linking and running an integration,
 * reloading a saved integration in another session, and cleanup on both services.
 */
package lornevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app in an embedded Jetty, reached over HTTP by users that each keep their session cookie.
 */
public class ServletsTest {
    static Server server;
    static String base;
    static File tempdir;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back once the server has started.
        server = new Server(0);
        // SESSIONS is needed for getSession(true) to work and for the session cookie to be issued.
        ServletContextHandler webapp = new ServletContextHandler(ServletContextHandler.SESSIONS);
        tempdir = Files.createTempDirectory("lornevik").toFile();
        // Both servlets read this attribute in init, so it must be set before the server starts.
        webapp.setAttribute("javax.servlet.context.tempdir", tempdir);
        webapp.addServlet(BuildServlet.class, "/build");
        webapp.addServlet(IntegrationServlet.class, "/integration");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static HttpClient newUser() {
        // A new CookieManager per client keeps each client in its own session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<byte[]> send(HttpClient user, String uri, String contentType, byte[] body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + uri)).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return user.send(req, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Posts the form fields, given as name, value, name, value... */
    static HttpResponse<byte[]> post(HttpClient user, String path, String... fields) throws Exception {
        StringBuffer form = new StringBuffer();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come in name, value pairs; only values are URL-encoded, so "eqn", "B.area =
            // A.area" becomes eqn=B.area+%3D+A.area.
            form.append(i > 0 ? "&" : "").append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return send(user, path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
    }

    static String text(HttpResponse<byte[]> r) throws Exception {
        return new String(r.body(), "UTF-8");
    }

    static void addBoxAndSlab(HttpClient user) throws Exception {
        String[] models = {"box", "slab"};
        for (int i = 0; i < models.length; i++) {
            // Resource ids 1 and 2 give the box label A and the slab label B, as the equations
            // below expect.
            post(user, "/integration", "action", "addResource", "id", Integer.toString(i + 1), "modelname", models[i], "ifacename", "default",
                "server", "localhost", "space", "public", "path", "examples", "login", "guest", "pwd", "guest");
        }
    }

    @Test
    public void buildServiceOpensListsAndSavesAModel() throws Exception {
        HttpClient user = newUser();
        HttpResponse<byte[]> r = post(user, "/build", "action", "getAllDependencyJSON");
        // Before any model is open, a model-reading action is answered 400 with the error JSON.
        assertEquals(400, r.statusCode());
        assertEquals("{\"error\":\"No model is open.\"}", text(r));

        File dir = Files.createTempDirectory("model").toFile();
        byte[] zip = Files.readAllBytes(BuildContextTest.modelZip(dir).toPath());
        // The zip is the raw body, with the action in the query string, because "open" reads the
        // request stream.
        assertEquals("{}", text(send(user, "/build?action=open", "application/zip", zip)));
        assertEquals("{\"area\":[\"width\",\"height\"]}", text(post(user, "/build", "action", "getAllDependencyJSON")));

        r = post(user, "/build", "action", "saveModel", "name", "copy");
        // The attachment takes its file name from the name field.
        assertEquals("attachment; filename=copy.zip", r.headers().firstValue("Content-Disposition").get());
        ZipInputStream saved = new ZipInputStream(new ByteArrayInputStream(r.body()));
        String names = "";
        for (ZipEntry e = saved.getNextEntry(); e != null; e = saved.getNextEntry()) {
            names += e.getName() + " ";
        }
        assertTrue(names, names.contains("copy.dml "));
    }

    @Test
    public void integrationServiceLinksRunsAndRefusesMismatchedUnits() throws Exception {
        HttpClient user = newUser();
        addBoxAndSlab(user);
        String link = text(post(user, "/integration", "action", "addRel", "eqn", "B.area = A.area"));
        // The row's array becomes a JSON array with the link id as a string, followed by the
        // simulation view lists.
        assertTrue(link, link.startsWith("[[\"B::area,A::area\",\"B.area = A.area\",\"1\",\"map\"],[[],[{"));

        HttpResponse<byte[]> r = post(user, "/integration", "action", "addRel", "eqn", "B.thickness = A.area");
        assertEquals(400, r.statusCode());
        assertEquals("{\"error\":\"The units 'square meter' and 'meter' are incompatible.\"}", text(r));

        post(user, "/integration", "action", "makeDefaultInterface");
        // Height 5 with the box's default width 2 gives area 10, which reaches B.area through the
        // link.
        post(user, "/integration", "action", "runSim", "changedVals", "{\"A.height\":{\"value\":\"5\",\"type\":\"Real\"}}");
        String updates = text(post(user, "/integration", "action", "getUpdates"));
        assertTrue(updates, updates.contains("{\"name\":\"B.area\",\"type\":\"value\",\"value\":10.0}"));
        assertTrue(updates, updates.endsWith("\"done\":\"true\"}"));
    }

    @Test
    public void savedIntegrationLoadsIntoANewSession() throws Exception {
        HttpClient user = newUser();
        addBoxAndSlab(user);
        post(user, "/integration", "action", "addNewXParam", "name", "factor", "val", "2", "type", "Real", "unit", "");
        post(user, "/integration", "action", "addRel", "eqn", "B.thickness = A.width*factor");
        // useResrcIDOnly false writes the full resource details that load needs; the response body
        // is the saved file.
        HttpResponse<byte[]> saved = post(user, "/integration", "action", "save", "useResrcIDOnly", "false", "simv", "{}",
            "curv", "main", "showsimv", "true", "filename", "slab.xml");
        // The answer is a JSON string holding only the file name.
        assertEquals("\"slab-CATALOG.dml\"", text(post(user, "/integration", "action", "saveAsCatalogModel", "filename", "slab", "modelName", "Slab")));

        // A new client means a new session, so the load starts from an empty context.
        String loaded = text(send(newUser(), "/integration?action=load", "application/xml", saved.body()));
        // The replayed definition comes back with link id 1 and kind "rel".
        assertTrue(loaded, loaded.contains("[\"B::thickness,A::width,XP::factor\",\"B.thickness = A.width*factor\",\"1\",\"rel\"]"));
        assertTrue(loaded, loaded.contains("\"id\":\"XP.factor\""));
    }

    @Test
    public void cleanupEndsTheSessionOnBothServicesAndDeletesItsFolders() throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient user = HttpClient.newBuilder().cookieHandler(cookies).build();
        post(user, "/build", "action", "makeNewModel", "type", "Excel");
        post(user, "/build", "action", "saveModel", "name", "fresh");
        addBoxAndSlab(user);
        post(user, "/integration", "action", "runSim", "changedVals", "{}");
        // The cookie value may carry a suffix after a dot; stripping it leaves the session id used
        // for folder names.
        String sessid = cookies.getCookieStore().getCookies().get(0).getValue().replaceFirst("\\..*", "");
        File[] folders = {new File(tempdir, "build/" + sessid), new File(tempdir, "integration/" + sessid)};
        // The build folder comes from saveModel and the integration folder from runSim.
        assertTrue(folders[0].isDirectory() && folders[1].isDirectory());

        assertEquals("{}", text(post(user, "/build", "action", "cleanup")));
        assertEquals("{}", text(post(user, "/integration", "action", "cleanup")));
        assertFalse(folders[0].exists() || folders[1].exists());
        // After cleanup the same session gets fresh contexts: the build service has no model and
        // the integration interface is two empty lists.
        assertEquals("{\"error\":\"No model is open.\"}", text(post(user, "/build", "action", "getAllParametersJSON")));
        assertEquals("[[],[]]", text(post(user, "/integration", "action", "makeDefaultInterface")));
    }
}
