/*
 * Tests BuildContext on a small spreadsheet model: DML is zipped together with a setup file,
 * extracted, opened, and its parameters, interface and dependencies are checked as JSON. The open
 * helper follows the servlet's order of setting the local directory, extracting into modeldir,
 * then opening from it. Saving is checked by reopening the produced zip, by a dangling symbolic
 * link that must make saving fail, and by saving a model made from nothing. Each test works inside
 * its own temporary folder.
 */
package lornevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import mit.cadlab.dome3.util.DomeException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildContextTest {
    /**
     * Five parameters of Real, Matrix and Enumeration types, area depending on width and height,
     * and one interface with an input and an output; the setup-file path points outside the zip,
     * so opening must find the extracted copy.
     */
    static final String DML = "<model type=\"Spreadsheet\" name=\"box\">"
        + "<setup-file name=\"box.xls\" path=\"C:/models/box.xls\"/>"
        + "<parameter name=\"width\" type=\"Real\" value=\"2.0\" unit=\"m\" ref=\"B1\"/>"
        + "<parameter name=\"height\" type=\"Real\" value=\"3.0\" unit=\"m\" ref=\"B2\"/>"
        + "<parameter name=\"area\" type=\"Real\" value=\"6.0\" unit=\"m2\" ref=\"B3\" depends=\"width,height\"/>"
        + "<parameter name=\"loads\" type=\"Matrix\" value=\"[1 2;3 4]\" unit=\"kN\" ref=\"C1:D2\"/>"
        + "<parameter name=\"grade\" type=\"Enumeration\" selected=\"1\" ref=\"B4\">"
        + "<element name=\"pine\" value=\"450\"/><element name=\"oak\" value=\"700\"/></parameter>"
        + "<interface name=\"Box interface\"><input name=\"box width\" parameter=\"width\"/>"
        + "<output name=\"box area\" parameter=\"area\"/></interface></model>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a model zip holding the .dml and its setup file in a sub folder, as a user uploads it. */
    static File modelZip(File dir) throws Exception {
        File zip = new File(dir, "box.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("box.dml"));
        zos.write(DML.getBytes("UTF-8"));
        // The setup file sits in a sub folder, so finding it needs more than a look at the zip
        // root.
        zos.putNextEntry(new ZipEntry("data/box.xls"));
        zos.write("cells".getBytes("UTF-8"));
        zos.close();
        return zip;
    }

    private BuildContext open(File zip, File localdir) {
        BuildContext ctx = new BuildContext("s1");
        ctx.setLocalDirectory(localdir.getPath());
        // modeldir follows from setLocalDirectory; the first test shows it is the model folder
        // inside the local directory.
        ctx.extractZip(zip.getPath(), ctx.modeldir);
        ctx.openModelInDirectory(ctx.modeldir);
        return ctx;
    }

    @Test
    public void openedZipRelocatesItsSetupFileAndListsAsJson() throws Exception {
        File local = tmp.newFolder("s1");
        BuildContext ctx = open(modelZip(tmp.getRoot()), local);

        // The setup file resolves to the extracted copy under local/model/data, not the C:/models
        // path written in the DML.
        assertEquals(new File(local, "model/data/box.xls").getPath(), ctx.getModel().getSetupFileParameter("box.xls").getPath());
        JSONArray params = ctx.getAllParametersJSON();
        // Units come back as descriptions, so "m" in the DML is listed as "meter".
        assertEquals(JSONValue.parse("{\"name\":\"width\",\"type\":\"Real\",\"ref\":\"B1\",\"value\":\"2.0\",\"unit\":\"meter\"}"), params.get(0));
        // Matrix values are rewritten as reals: [1 2;3 4] becomes [1.0 2.0;3.0 4.0].
        assertEquals("[1.0 2.0;3.0 4.0]", ((JSONObject) params.get(3)).get("value"));
        JSONObject grade = (JSONObject) params.get(4);
        // For an Enumeration the "unit" field carries the selected element's name: selected index
        // 1 picks "oak", and "value" is a JSON text of name to value pairs.
        assertEquals("oak", grade.get("unit"));
        assertEquals(JSONValue.parse("{\"pine\":\"450\",\"oak\":\"700\"}"), JSONValue.parse((String) grade.get("value")));
        assertEquals(JSONValue.parse("{\"Box interface\":{\"inputs\":[[\"box width\",\"width\"]],\"outputs\":[[\"box area\",\"area\"]],\"indeterminates\":[]}}"),
            ctx.getAllInterfaceJSON());
        assertEquals("[\"width\",\"height\"]", ctx.getAllDependencyJSON().get("area").toString());

        // A file that is not a zip must make extractZip throw DomeException.
        File junk = tmp.newFile("junk.zip");
        Files.write(junk.toPath(), "not a zip".getBytes("UTF-8"));
        try {
            ctx.extractZip(junk.getPath(), local.getPath());
            fail("extracted a file that is no zip");
        } catch (DomeException e) {
        }
    }

    @Test
    public void savedModelZipReopens() throws Exception {
        BuildContext ctx = open(modelZip(tmp.getRoot()), tmp.newFolder("s1"));
        // The archive is written into a new s2 folder, and the given name becomes its file name.
        String zipname = ctx.saveModel(tmp.getRoot().getPath() + "/s2", "copy");

        assertEquals("copy.zip", zipname);
        BuildContext reopened = open(new File(tmp.getRoot(), "s2/copy.zip"), tmp.newFolder("s3"));
        assertEquals(ctx.getAllParametersJSON().toString(), reopened.getAllParametersJSON().toString());
        assertEquals(ctx.getAllDependencyJSON(), reopened.getAllDependencyJSON());

        // A dangling link inside the folder that the first save filled stands for a file that
        // cannot be read, so the next save must fail with a message naming it.
        Files.createSymbolicLink(new File(tmp.getRoot(), "s2/model/gone.xls").toPath(), new File(tmp.getRoot(), "gone.xls").toPath());
        try {
            ctx.saveModel(tmp.getRoot().getPath() + "/s2", "copy");
            fail("saved an archive without gone.xls");
        } catch (DomeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("gone.xls"));
        }
    }

    @Test
    public void newModelSavesWithItsTypeAndName() throws Exception {
        BuildContext ctx = new BuildContext("s1");
        // A model made without any zip still saves; its DML holds an empty model element with the
        // given type and the save name.
        ctx.makeNewModel("Excel");
        ctx.saveModel(tmp.getRoot().getPath(), "fresh");

        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "fresh.zip"));
        String dml = new String(zip.getInputStream(zip.getEntry("fresh.dml")).readAllBytes(), "UTF-8");
        zip.close();
        assertTrue(dml, dml.contains("<model type=\"Excel\" name=\"fresh\"/>"));
    }
}
