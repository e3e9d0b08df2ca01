/*
 * Tests IntegrationContext on two models of a stub DOME server, resource 1 being the box and
 * resource 2 the slab. Each test starts with both added, which already gives instances labelled A
 * and B, and further instances get C, D and so on. Links go through addRel, whose first answer
 * element is the link row of mapped parameters, equation, link id and kind. The tests then follow
 * the lists the context answers for the simulation view, the default interface, simulation updates
 * and saved XML, including how failed or deleted links put parameters back.
 */
package lornevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mit.cadlab.dome3.DomeInit;
import mit.cadlab.dome3.api.DomeConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Integrations of the box (A: width, height -> area) and the slab (B: area, thickness -> volume)
 * of stubs/dome-server.
 */
public class IntegrationContextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh context per test, so labels and link ids restart at A and 1.
     */
    IntegrationContext ctx;

    @Before
    public void addBoxAndSlab() {
        // Runs before each test, so DOME is set up whether or not the servlets ran first.
        DomeInit.initializeDOME();
        ctx = new IntegrationContext("s1");
        ctx.addResource("1", new ResourceInfo("box", "default", "localhost", "public", "examples", "u", "p", 1), new DomeConnection("u", "p", "localhost"));
        ctx.addResource("2", new ResourceInfo("slab", "default", "localhost", "public", "examples", "u", "p", 2), new DomeConnection("u", "p", "localhost"));
    }

    private String[] link(String eqn) {
        // The link row is the String[] at index 0 of addRel's answer.
        return (String[]) ctx.addRel(eqn, null).get(0);
    }

    /**
     * Expects addRel to throw a RuntimeException whose message contains the given text.
     */
    private void refused(String eqn, String message) {
        try {
            ctx.addRel(eqn, null);
            fail(eqn + " was linked");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private String script(String relationInput) {
        // Reads the mapping script that CI's naming service holds for a relation input, showing
        // how names in an equation were rewritten.
        return ctx.CI.getNamingService().getRelationInputParameter(relationInput).getMapping().getMappingScript();
    }

    /** The ids of the parameters in a list of simulation view JSON texts. */
    private static String ids(Object jsonList) {
        ArrayList ids = new ArrayList();
        for (Object s : (ArrayList) jsonList) {
            ids.add(((JSONObject) JSONValue.parse((String) s)).get("id"));
        }
        return ids.toString();
    }

    @Test
    public void outputDrivingInputIsAMapAndExpressionOverExtraParameterIsARel() {
        // An output driving an input directly is a "map"; the row lists the driven parameter
        // first, then its driver, and gets link id 1.
        assertEquals("[B::area,A::area, B.area = A.area, 1, map]", Arrays.toString(link("B.area = A.area")));
        ctx.addNewXParam("factor", "2", "Real", "");
        // An expression, here one using an extra parameter, makes a "rel" whose row also lists
        // XP::factor; it gets link id 2.
        assertEquals("[B::thickness,A::width,XP::factor, B.thickness = A.width*factor, 2, rel]",
            Arrays.toString(link("B.thickness = A.width*factor")));
        // The bare name factor is rewritten to XP.factor in the stored script.
        assertEquals("A.width*XP.factor", script("B.thickness"));
        ArrayList iface = ctx.makeDefaultInterface();
        // The interface's first list holds the free inputs plus the extra parameter; the second
        // list holds the driven inputs and the outputs.
        assertEquals("[A.width, A.height, XP.factor]", ids(iface.get(0)));
        assertEquals("[B.area, B.thickness, A.area, B.volume]", ids(iface.get(1)));
    }

    @Test
    public void addRelRefusesBadLinksAndRollsBackEarlierMappings() {
        // Each refused case covers a different check: two driving sides in one chain, and
        // mismatched units on either side of the equation.
        refused("B.area = A.area = 3", "Found at least two sets of operated parameters (3 and A.area)");
        refused("B.thickness = A.area", "The units 'square meter' and 'meter' are incompatible.");
        refused("B.thickness = A.width + A.area", "The units 'meter' and 'square meter' are incompatible.");
        link("B.area = A.area");
        // A.width would depend on B.volume, which already depends on A.area through link 1, and
        // A.area depends on A.width.
        refused("A.width = B.volume/A.area", "execution loop");
        ctx.addIntModInstance("2");
        // The chain fails only after C.area could be mapped; the next assertion shows that mapping
        // was rolled back, leaving C.area a free input.
        refused("B.area = C.area = A.area", "B.area is already being driven");
        assertTrue(ids(ctx.makeDefaultInterface().get(0)).contains("C.area"));
    }

    @Test
    public void mappingInputsOnlyDesignatesTheFirstAsDriver() {
        // Mapping two inputs makes the first the driver: B.thickness is then driven by A.width.
        ArrayList resp = ctx.mapParams((JSONArray) JSONValue.parse("[\"A::width\",\"B::thickness\"]"));
        assertEquals("[B::thickness,A::width, B.thickness = A.width, 1, map]", Arrays.toString((String[]) resp.get(0)));
        ArrayList simv = (ArrayList) resp.get(1);
        assertTrue((String) ((ArrayList) simv.get(0)).get(0), ((String) ((ArrayList) simv.get(0)).get(0))
            .contains("\"name\":\"A.width (consistent with: B.thickness)\""));
        // The third simulation view list holds the parameter that stopped being a free input.
        assertEquals("[B.thickness]", ids(simv.get(2)));
        ArrayList iface = ctx.makeDefaultInterface();
        // B.thickness no longer shows as an input, while B.area still does.
        assertEquals("[A.width, A.height, B.area]", ids(iface.get(0)));
        assertEquals("[A.area, B.volume]", ids(iface.get(1)));

        ctx.addNewXParam("len", "3", "Real", "meter");
        // A plain extra parameter with a unit links as a "map" rather than a "rel".
        assertEquals("[A::height,XP::len, A.height = len, 2, map]", Arrays.toString(link("A.height = len")));
        assertEquals("XP.len", script("A.height"));
    }

    @Test
    public void deletingPutsParametersBackOnTheirSide() {
        link("B.area = A.area");
        // Deleting link 1 returns the view lists: B.area back among inputs, A.area among outputs.
        ArrayList simv = ctx.deleteLink("1");
        assertEquals("[B.area]", ids(simv.get(0)));
        assertEquals("[A.area]", ids(simv.get(1)));

        link("B.area = A.area");
        // Deleting instance A together with its link 2 frees B.area; the third list holds every
        // parameter of A.
        simv = ctx.deleteIntModel("A", (JSONArray) JSONValue.parse("[\"2\"]"));
        assertEquals("[B.area]", ids(simv.get(0)));
        assertEquals("[A.width, A.height, A.area]", ids(simv.get(2)));

        ctx.addIntModInstance("1");
        link("B.area = C.area");
        // Deleting resource 2 removes instance B and link 3, so C.area goes back to the outputs.
        simv = ctx.deleteResource("2", (JSONArray) JSONValue.parse("[\"3\"]"), (JSONArray) JSONValue.parse("[\"B\"]"));
        assertEquals("[C.area]", ids(simv.get(1)));
        assertEquals("[B.area, B.thickness, B.volume]", ids(simv.get(2)));
        assertEquals("[C.width, C.height]", ids(ctx.makeDefaultInterface().get(0)));

        ctx.addIntModInstance("1");
        // Link 4 is made and deleted before link 5 reuses C.width, checking that C.width still
        // shows as an input named "C.width".
        link("D.height = C.width");
        ctx.deleteLink("4");
        link("D.height = C.area/C.width");
        ArrayList iface = ctx.makeDefaultInterface();
        assertTrue(iface.get(0).toString(), iface.get(0).toString().contains("\"name\":\"C.width\","));
        assertTrue(ids(iface.get(1)).contains("D.height"));
    }

    @Test
    public void convertsRealsAndMatricesAndRefusesUnknownUnits() {
        // 2.5 meter is 250 centimeter.
        assertEquals("250.0", ctx.convert("centimeter", "meter", "2.5", "Real"));
        // A Matrix value comes in as JSON rows of strings and goes out in row;row form, each entry
        // multiplied by 1000.
        assertEquals("[1000.0 2000.0;3000.0 500.0]", ctx.convert("millimeter", "meter", "[[\"1\",\"2\"],[\"3\",\"0.5\"]]", "Matrix"));
        try {
            ctx.convert("furlong", "meter", "1", "Real");
            fail("converted to an unknown unit");
        } catch (RuntimeException e) {
            // The message is matched exactly as the context words it, including its spelling.
            assertEquals("Could not retreive unit from the given description", e.getMessage());
        }
    }

    /** The last value that the updates report for the parameter. */
    private static double value(JSONObject updates, String name) {
        // The last matching change wins; when none matches, v stays null and unboxing throws.
        Double v = null;
        for (Object o : (JSONArray) updates.get("changes")) {
            JSONObject change = (JSONObject) o;
            if (name.equals(change.get("name")) && "value".equals(change.get("type"))) {
                v = (Double) change.get("value");
            }
        }
        return v.doubleValue();
    }

    @Test
    public void runSimComputesThroughLinksAndConvertsAfterAUnitChange() {
        link("B.area = A.area");
        ctx.makeDefaultInterface();
        String wk = tmp.getRoot().getPath();
        // Width 4 with the box's default height 3 gives area 12, mapped onto B.area; B.volume 1.2
        // is 12 times the slab thickness of 0.1.
        ctx.runSim("{\"A.width\":{\"value\":\"4\",\"type\":\"Real\"}}", wk);
        JSONObject updates = ctx.getUpdates();
        assertEquals("true", updates.get("done"));
        assertEquals(12.0, value(updates, "B.area"), 1e-9);
        assertEquals(1.2, value(updates, "B.volume"), 1e-9);
        // A second getUpdates returns no changes and done false, so updates are handed out only
        // once.
        assertEquals(JSONValue.parse("{\"changes\":[],\"done\":\"false\"}"), ctx.getUpdates());

        // 200 centimeter is 2 meter, so A.area is 2 times 3 = 6, and B.volume, now asked for in
        // liter, is 0.6 cubic meter = 600.
        ctx.runSim("{\"A.width\":{\"value\":\"200\",\"type\":\"Real\",\"unit\":\"centimeter\"},"
            + "\"B.volume\":{\"value\":\"0\",\"type\":\"Real\",\"unit\":\"liter\"}}", wk);
        updates = ctx.getUpdates();
        assertEquals(6.0, value(updates, "A.area"), 1e-9);
        assertEquals(600.0, value(updates, "B.volume"), 1e-9);
        // runSim made a folder named by the session id under the working folder.
        assertTrue(new File(wk, "s1").isDirectory());
    }

    @Test
    public void saveWritesTheWholeIntegration() {
        ctx.addNewXParam("factor", "2", "Real", "");
        link("B.thickness = A.width*factor");
        // With useResrcIDOnly false the saved XML holds full resource attributes; with true, the
        // check below shows they are left out.
        String xml = ctx.saveToText(false, "{\"main\":{\"A.width\":{\"label\":\"A.width\",\"value\":\"4\",\"unit\":\"meter\","
            + "\"datatype\":\"Real\",\"status\":\"green\",\"group\":\"in\"}}}", "main", "yes");
        assertTrue(xml, xml.contains("<resource id=\"1\" modelname=\"box\" ifacename=\"default\" server=\"localhost\" space=\"public\" path=\"examples\" login=\"u\" pwd=\"p\"/>"));
        assertTrue(xml, xml.contains("<instance label=\"B\" resource-id=\"2\"/>"));
        // An empty unit is saved as "no unit".
        assertTrue(xml, xml.contains("<parameter name=\"factor\" default-value=\"2\" unit=\"no unit\" type=\"Real\"/>"));
        assertTrue(xml, xml.contains("<definition value=\"B.thickness = A.width*factor\"/>"));
        assertTrue(xml, xml.contains("<indexes><label-index value=\"1\"/><link-index value=\"1\"/></indexes>"));
        assertTrue(xml, xml.contains("<simulation-views current-view=\"main\" showing=\"false\"><view name=\"main\"><parameter label=\"A.width\""));
        assertFalse(ctx.saveToText(true, "{}", "main", "true").contains("modelname"));

        // An extra parameter whose name is an upper-case word is kept as written in the saved
        // definition.
        ctx.addNewXParam("EXPONENT", "2", "Real", "");
        link("B.area = A.area*EXPONENT");
        xml = ctx.saveToText(true, "{}", "main", "true");
        assertTrue(xml, xml.contains("<definition value=\"B.area = A.area*EXPONENT\"/>"));
    }

    @Test
    public void saveAsCatalogModelWritesItsFile() throws Exception {
        link("B.area = A.area");
        String name = ctx.saveAsCatalogModel(tmp.getRoot().getPath() + "/int", "Slab on box");
        // The catalog file name is the given path with "-CATALOG.dml" added.
        assertEquals(tmp.getRoot().getPath() + "/int-CATALOG.dml", name);
        String xml = new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("name=\"Slab on box\""));
        assertTrue(xml, xml.contains("mapping=\"A.area\""));
    }

    @Test
    public void instanceListsGiveEachParameterWithItsDefaultUnitAndType() {
        // Each instance lists its parameters with default value, unit description and data type;
        // the slab's only output is volume.
        assertEquals("[{\"name\":\"width\",\"defaultValue\":\"2\",\"unit\":\"meter\",\"dataType\":\"Real\"}, "
            + "{\"name\":\"height\",\"defaultValue\":\"3\",\"unit\":\"meter\",\"dataType\":\"Real\"}]", ctx.getResrcInputJsonArray("A").toString());
        assertEquals("[{\"name\":\"volume\",\"defaultValue\":\"0.1\",\"unit\":\"cubic meter\",\"dataType\":\"Real\"}]",
            ctx.getResrcOutputJsonArray("B").toString());
    }

    @Test
    public void editedRelKeepsItsIdAndTheNextRunUsesTheNewExpression() {
        link("B.thickness = A.width*2");
        // Editing link 1 keeps its id while its driver changes from A.width to A.height; the next
        // run gives 5 times 2 = 10.
        assertEquals("[B::thickness,A::height, B.thickness = A.height*2, 1, rel]",
            Arrays.toString((String[]) ctx.editRel("B.thickness = A.height*2", "1").get(0)));
        ctx.makeDefaultInterface();
        ctx.runSim("{\"A.width\":{\"value\":\"4\",\"type\":\"Real\"},\"A.height\":{\"value\":\"5\",\"type\":\"Real\"}}", tmp.getRoot().getPath());
        assertEquals(10.0, value(ctx.getUpdates(), "B.thickness"), 1e-9);

        ctx.addNewXParam("factor", "2", "Real", "");
        // factor*factor*A.height gives 2 times 2 times 5 = 20.
        ctx.editRel("B.thickness = factor*factor*A.height", "1");
        ctx.makeDefaultInterface();
        ctx.runSim("{\"A.height\":{\"value\":\"5\",\"type\":\"Real\"}}", tmp.getRoot().getPath());
        assertEquals(20.0, value(ctx.getUpdates(), "B.thickness"), 1e-9);
    }

    @Test
    public void deletedExtraParameterFreesWhatItDroveAndCannotBeDeletedTwice() {
        ctx.addNewXParam("factor", "2", "Real", "");
        link("B.thickness = A.width*factor");
        // Deleting factor along with link 1 answers a text holding the deleted id, and B.thickness
        // becomes a free input again.
        assertTrue(ctx.deleteXParam("factor", (JSONArray) JSONValue.parse("[\"1\"]")).contains("\"id\":\"XP.factor\""));
        assertEquals("[A.width, A.height, B.area, B.thickness]", ids(ctx.makeDefaultInterface().get(0)));
        try {
            ctx.deleteXParam("factor", new JSONArray());
            fail("deleted twice");
        } catch (RuntimeException e) {
            // The second delete finds no such parameter.
            assertEquals("The parameter 'factor' does not exist.", e.getMessage());
        }
    }

    @Test
    public void unitListGroupsDescriptionsByCategory() {
        HashMap units = ctx.getUnitList();
        // Units are grouped by category, each listed by its descriptions.
        assertEquals("[square meter, square centimeter, square millimeter]", units.get("area").toString());
        assertEquals("[no unit]", units.get("dimensionless").toString());
    }
}
