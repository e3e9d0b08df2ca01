/*
 * Exposes a per-session BuildContext as a single HTTP endpoint that dispatches on the "action"
 * parameter. doPost finds or creates the session's context, whose local directory is named by the
 * session id under the servlet temp folder, and hands the request to act. act runs the matching
 * context method and returns a JSON value, or writes a zip download itself and returns null. Any
 * RuntimeException becomes a 400 response whose body is {"error": message}. The model-reading
 * actions need an open model, so "makeNewModel" or "open" must come first, and "cleanup" drops the
 * stored context so the next request starts fresh.
 */
package lornevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Serves BuildContext over HTTP: the request names the method in "action" and passes its
 * arguments as form fields. Each HTTP session has its own context and folder.
 */
@WebServlet("/build")
public class BuildServlet extends HttpServlet {
    /**
     * Contexts keyed by HTTP session id; an entry stays until a "cleanup" action removes it.
     */
    ModelStorage contexts = new ModelStorage();
    File folder;
    
    public void init() {
        // Every session folder lives under build/ inside the container's temp directory, which
        // must be set as this context attribute before init runs.
        folder = new File((File) getServletContext().getAttribute("javax.servlet.context.tempdir"), "build");
        folder.mkdirs();
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // GET is handled exactly like POST, so an action may also arrive on the query string.
        doPost(req, resp);
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Creates the session when absent, so even the first request has an id to key its context
        // on.
        String sessid = req.getSession(true).getId();
        BuildContext ctx = (BuildContext) contexts.get(sessid);
        if (ctx == null) {
            ctx = new BuildContext(sessid);
            // Contexts are only created here, so every stored context has the local directory
            // build/<sessid>.
            ctx.setLocalDirectory(new File(folder, sessid).getPath());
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
        // A null answer means act already streamed a download, so nothing more is written to the
        // body.
        if (answer != null) {
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(JSONValue.toJSONString(answer));
        }
    }
    
    /**
     * Answers the JSON of the result, or null when the response already holds a download.
     */
    private Object act(String action, HttpServletRequest req, HttpServletResponse resp, BuildContext ctx) throws IOException {
        // These three actions come before the open-model check because they create, replace or
        // discard the model.
        if ("makeNewModel".equals(action)) {
            ctx.makeNewModel(req.getParameter("type"));
            return new JSONObject();
        } else if ("open".equals(action)) {
            // a new upload replaces the model folder, so only its own .dml is found there
            ctx.deleteDir(new File(ctx.modeldir));
            // The request body itself is the zip, not a form field; it is stored as upload.zip in
            // the session folder before extraction.
            File zip = new File(ctx.localdir, "upload.zip");
            zip.getParentFile().mkdirs();
            copy(req.getInputStream(), new FileOutputStream(zip));
            new File(ctx.modeldir).mkdirs();
            ctx.extractZip(zip.getPath(), ctx.modeldir);
            // A null answer means no model was found among the extracted files, and the request
            // fails with a 400.
            if (ctx.openModelInDirectory(ctx.modeldir) == null) {
                throw new RuntimeException("The uploaded zip holds no .dml model.");
            }
            return new JSONObject();
        } else if ("cleanup".equals(action)) {
            ctx.cleanup();
            // With the context removed, the next request in this session creates a fresh one that
            // has no model open.
            contexts.remove(ctx.sessid);
            return new JSONObject();
        }
        if (!ctx.hasModel()) {
            throw new RuntimeException("No model is open.");
        }
        if ("getAllParametersJSON".equals(action)) {
            return ctx.getAllParametersJSON();
        } else if ("getAllInterfaceJSON".equals(action)) {
            return ctx.getAllInterfaceJSON();
        } else if ("getAllDependencyJSON".equals(action)) {
            return ctx.getAllDependencyJSON();
        } else if ("saveModel".equals(action)) {
            // saveModel writes the archive into the session folder and returns its file name,
            // which also names the attachment; for name "copy" the tests get copy.zip.
            String zipname = ctx.saveModel(ctx.localdir, req.getParameter("name"));
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=" + zipname);
            copy(new FileInputStream(new File(ctx.localdir, zipname)), resp.getOutputStream());
            return null;
        }
        throw new RuntimeException("Unknown action: " + action);
    }
    
    /**
     * Closes both streams when done, so callers pass streams they own; for "saveModel" this also
     * closes the response output stream.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        // read answers -1 at end of stream and otherwise the count of bytes just filled, which may
        // be fewer than the buffer holds.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }
}
