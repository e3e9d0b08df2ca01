/*
 * Keeps one session's integration of remote DOME models inside a single catalog implementation:
 * each resource instance becomes a remote relation aliased by a letter label, extra parameters
 * become inputs of one local relation aliased XP, and link equations become mapping scripts on
 * relation inputs. After each structural change refreshDefaultInterface rebuilds the default
 * interface from the naming service, and the public methods return JSON strings for the client's
 * simulation view. Link state is spread over linkDrivens, linkdefs, paramsInLinks, linkedInputs
 * and desgDrivens, which addRel, mapParams and deleteLink keep in step. runSim feeds an evaluation
 * context whose listener fills the queue getUpdates drains; save builds the XML that writeSaveFile
 * and saveToText output.
 */
package lornevik;

import edu.iupui.rg.ucum.units.Unit;
import edu.iupui.rg.ucum.units.UnitAtom;
import edu.iupui.rg.ucum.units.UnitTab;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import mit.cadlab.dome3.api.DomeConnection;
import mit.cadlab.dome3.plugin.catalog.core.CImplementation;
import mit.cadlab.dome3.plugin.catalog.core.CInterface;
import mit.cadlab.dome3.plugin.catalog.core.CInterfaceInputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CInterfaceOutputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CLocalRelation;
import mit.cadlab.dome3.plugin.catalog.core.CLog;
import mit.cadlab.dome3.plugin.catalog.core.CModel;
import mit.cadlab.dome3.plugin.catalog.core.CParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRelation;
import mit.cadlab.dome3.plugin.catalog.core.CRelationInputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRelationOutputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRemoteRelation;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CDataObject;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CInteger;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CMatrix;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CReal;
import mit.cadlab.dome3.plugin.catalog.core.dataobject.CVector;
import mit.cadlab.dome3.plugin.catalog.runtime.EvaluationContext;
import mit.cadlab.dome3.plugin.catalog.serialization.DomeSerialization;
import mit.cadlab.dome3.plugin.catalog.serialization.IDContainer;
import mit.cadlab.dome3.util.CommonUnit;
import mit.cadlab.dome3.util.DomeError;
import mit.cadlab.dome3.util.Regex;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class IntegrationContext {
    
    /**
     * Session id; runSim also uses it as the name of the per-session working subdirectory, which
     * cleanup deletes.
     */
    String sessid; 
    /**
     * Resource id to ResourceInfo. addIntMod and loadIntMod read connection details from here, so
     * a resource must be registered before any instance of it is added.
     */
    HashMap resources;
    /**
     * Resource id to the DomeConnection given at registration; addIntModInstance and
     * loadIntModInstance reuse it, so every instance of a resource shares one connection.
     */
    HashMap domeConns;
    /**
     * Instance label to resource id, for example "A" to "12". One resource may back several
     * labels, and each label is also the alias of its remote relation in CI.
     */
    HashMap intmods;
    /**
     * Link id to the full names ("A.x" form) of the inputs that link drives. isAlreadyDriven scans
     * every list here, which is what keeps each input driven by at most one link.
     */
    HashMap linkDrivens;
    /**
     * Link id to the CParameter objects a link touched, drivers first for addRel and inputs first
     * for mapParams. deleteLink and getJSONSimviewUpdate read it to tell the client which
     * parameters to show again.
     */
    HashMap paramsInLinks;
    /**
     * Link id to the readable definition, for example "B.x = A.y*2", with every "XP." removed.
     * save writes only these strings, not the ids.
     */
    HashMap linkdefs;
    /**
     * Extra parameter name to {name, default value, unit description, data type}, the four values
     * save writes per parameter; its keys also reject duplicate names in addNewXParam.
     */
    HashMap xparams;
    /**
     * For links made only of inputs: full name of the designated driving input to the full names
     * of the inputs copying it. It supplies the "(consistent with: ...)" suffix of the driver's
     * label.
     */
    HashMap linkedInputs;
    /**
     * Full names of inputs that copy a designated driving input. The interface rebuilds leave
     * these out of the interface outputs, since each is mapped to the driver's name.
     */
    ArrayList desgDrivens;
    /**
     * Interface parameter name to {value, type} as last set by runSim; replayed into the
     * evaluation context after it is refreshed for a unit change.
     */
    HashMap latestIfaceParamValues;
    /**
     * Instance labels in hand-out order: "A" to "Z", then "AA", "AB" up to "ZZ", 702 in all.
     */
    List labels;
    /**
     * Index into labels of the last label handed out; -1 means none yet. It is saved and restored
     * through setLabelindex so a reloaded session does not hand out a label twice.
     */
    int labelindex = -1;
    /**
     * The one implementation every relation is added to; its parent interface is the default
     * interface rebuilt after each change, and its naming service resolves all parameter lookups
     * here.
     */
    CImplementation CI;
    /**
     * Local relation with alias XP holding the extra parameters; null until addNewXParam first
     * runs, so bare-name lookups return null or false before then.
     */
    CLocalRelation xparamrel;
    
    /**
     * Names of the model, default interface and default implementation created in the constructor.
     */
    static final String CMODEL_PREFIX = "CModel_";
    static final String DEFAULT_CIFACE_NAME = "Default view";
    static final String DEFAULT_CIMPLEMENTATION_NAME = "Default implementation";
    
    /**
     * Counter behind new link ids. It is incremented before use, so the first link is "1"; addRel
     * and mapParams share it, and save writes it so setLinkid can resume numbering.
     */
    int linkid = 0;
    /**
     * Driven input to its mapping script before the current link overwrote it. Filled per driven
     * while one link is applied, restored by rollbackMapping on failure and emptied only after
     * every driven succeeds.
     */
    HashMap backupMap;
    /**
     * Single-character operators at which the addRel expression scanner tests the text before them
     * as an operand.
     */
    ArrayList operaters = new ArrayList(Arrays.asList("+","-","*","/"));
    /**
     * Parentheses, which the scanner treats as split points just like the operators.
     */
    ArrayList specialshars = new ArrayList(Arrays.asList("(",")"));
    
    /**
     * Queue of change notifications. runSim hands this same Vector to the evaluation listener, and
     * getUpdates empties it under the context's lock.
     */
    Vector changes;
    /**
     * True once a run has ended and not yet been reported; runSim clears it when a run starts.
     */
    boolean isSimDone = false;
    /**
     * Evaluation context over CI, made by the first runSim and reused afterwards; cleanup closes
     * it.
     */
    EvaluationContext EC;
    /**
     * The session's working directory, workingdir/sessid, created by the first runSim and deleted
     * by cleanup.
     */
    File wkdir;
    
    /**
     * XML built by save; the write and text methods output whatever the last save produced.
     */
    Document document;
    String transientId;
    /**
     * When set, save writes it as an origin-id element.
     */
    String originId;
    
    /**
     * Sets up empty link and model state, fills the label list and builds the model, interface and
     * implementation chain; CI is assigned only here, so all later relations land in that one
     * implementation.
     */
    public IntegrationContext(String sessid) {
        this.sessid = sessid;
        resources = new HashMap();
        intmods = new HashMap();
        domeConns = new HashMap();
        linkdefs = new HashMap();
        xparams = new HashMap();
        labels = new ArrayList();
        // The 26 single letters come first, then all two-letter pairs in row order: index 26 is
        // "AA", 27 is "AB" and 701 is "ZZ".
        List basics = Arrays.asList("A","B","C","D","E","F","G","H","I","J", "K", "L", "M", "N","O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",  "Z");
        labels.addAll(basics);
        for (int i=0; i<basics.size();i++) {
            for (int j=0; j<basics.size();j++) {
                labels.add(((String) basics.get(i))+((String) basics.get(j)));
            }
        }
        
        CModel cmodel = new CModel(CMODEL_PREFIX);
        CInterface CMiface = cmodel.addInterface(DEFAULT_CIFACE_NAME);
        // Each step builds on the one before: the interface belongs to the model and the
        // implementation to the interface, and later code reaches both through
        // CI.getParentInterface().
        CI = CMiface.addImplementation(DEFAULT_CIMPLEMENTATION_NAME);
        
        linkDrivens = new HashMap();
        linkedInputs = new HashMap();
        desgDrivens = new ArrayList();
        backupMap = new HashMap();
        changes = new Vector();
        latestIfaceParamValues = new HashMap();
        paramsInLinks = new HashMap();
        
        document = DocumentHelper.createDocument();
    }
    
    public String toString() {
        return "sessid:"+this.sessid+", \n\r"+"resources:"+resources + ", \n\rintmods:" + intmods + ", \n\rlabelindex:" + labelindex + ", \n\rlinkdefs:" + linkdefs + ", \n\rxparams:" + xparams;
    }
    
    public boolean hasResource(String id) {
        return resources.keySet().contains(id);
    }
    
    /**
     * Registers the resource and its connection, then adds its first instance at once, so the
     * reply is addIntMod's label and parameter JSON. Registering an id again replaces its info and
     * connection but keeps its earlier instances.
     */
    public ArrayList addResource(String id, ResourceInfo rinfo, DomeConnection conn) {
        resources.put(id,rinfo);
        domeConns.put(id,conn);
        return addIntMod(id, conn);
    }
    
    /**
     * Gives the next label to a new instance of a registered resource, creates a remote relation
     * under that alias, configures it from the stored ResourceInfo and the connection, and
     * rebuilds the interface. The reply is [label, [input JSON list, output JSON list]], built
     * from the new relation's parameters.
     */
    public ArrayList addIntMod(String resrcid, DomeConnection conn) {
        // add DOME Model to integraton
        String label = getIntModLabel();
        intmods.put(label, resrcid);
        
        ResourceInfo rinfo = (ResourceInfo) resources.get(resrcid);
        CRemoteRelation crel = CI.addRemoteRelation(rinfo.getCRelationName(), label);
        
        //configure relation
        crel.setServerPort(rinfo.getServerIP());
        crel.setUser(rinfo.getAccessLogin());
        crel.setPassword(rinfo.getAccessPassword());
        crel.setSpace(rinfo.getSpace());
        crel.setInterfacePath(rinfo.getIfacePath());
        // Runs after server, login, space and path are set, and before the interface rebuild and
        // the JSON below, which read the relation's parameters.
        crel.configureRemoteRelationUsingRuntimeInterfaceInformation(conn);
        refreshDefaultInterface();
        
        // response to resource interface
        ArrayList resp = new ArrayList();
        resp.add(label);
        
        ArrayList ifacejson = new ArrayList();
        ifacejson.add(createSimviewJsonForParameters(CI.getNamingService().getRelation(label).getInputParameters()));
        ifacejson.add(createSimviewJsonForParameters(CI.getNamingService().getRelation(label).getOutputParameters()));
        resp.add(ifacejson);
        
        return resp;
    }
    
    /**
     * One JSON string per parameter, in list order; an empty list yields an empty list. Used both
     * for naming-service lists and for the lists built in addRel and mapParams.
     */
    private ArrayList createSimviewJsonForParameters(List params) {
        ArrayList inputjson = new ArrayList();
        Iterator i = params.iterator();
        while (i.hasNext()) {
            CParameter p = (CParameter)i.next();
            inputjson.add(createSimviewJsonForParameter(p));
        }
        return inputjson;
    }
    
    private String createSimviewJsonForParameter(CParameter p) {
        return createSimviewJsonForParameter(p, p.getQualifiedName());
    }
    
    /**
     * Builds a JSON object string by hand with keys name, defaultValue, unit, id and dataType. The
     * label goes into name while id is always the qualified name, so a caller can show a decorated
     * label, as addRel does with the "(consistent with: ...)" suffix, without changing the id the
     * client keys on.
     */
    private String createSimviewJsonForParameter(CParameter p, String label) {
        StringBuffer sb = new StringBuffer();
                // The default value must not be null; for "2.5|from test" the step below keeps
                // "2.5", and a value without "|" is kept whole.
                String val = p.getDefaultValue();
                // remove notes from value
                if (val.indexOf("|") > -1) {
                    val = val.substring(0, val.indexOf("|"));
                }
                sb.append("{").append('"').append("name").append('"').append(":").append('"').append(label).append('"');
                sb.append(",").append('"').append("defaultValue").append('"').append(":").append('"').append(val).append('"');
                // The unit is sent as its description, not its internal name; addNewXParam and
                // runSim turn descriptions back into names through UnitAtom.
                sb.append(",").append('"').append("unit").append('"').append(":").append('"').append(UnitAtom.getUnitDescription(p.getUnit())).append('"');
                sb.append(",").append('"').append("id").append('"').append(":").append('"').append(p.getQualifiedName()).append('"');
                sb.append(",").append('"').append("dataType").append('"').append(":").append('"').append(p.getDataType()).append('"').append("}");
        return sb.toString();
    }
    
    /**
     * Adds one more instance of an already registered resource; each call takes a fresh label, so
     * two instances of one model get, for example, "B" and "C".
     */
    public ArrayList addIntModInstance(String resrcid) {
        // add DOME Model instance to integraton
        DomeConnection conn = (DomeConnection) domeConns.get(resrcid);
        return addIntMod(resrcid,conn);
    }
    
    /**
     * Labels are handed out in order and never reused, even after deleteIntModel. Once labelindex
     * reaches 701 ("ZZ"), the next request throws IndexOutOfBoundsException, as the list holds 702
     * entries.
     */
    private String getIntModLabel() {
        labelindex++;
        return (String) labels.get(labelindex);
    }
    
    /**
     * Lists the inputs of the relation labelled intmodid as JSON strings. Unlike the
     * simulation-view form, name is the bare parameter name and there is no id key. The label must
     * name an existing relation.
     */
    public ArrayList getResrcInputJsonArray(String intmodid) {
        ArrayList list = new ArrayList();
        List inputs = CI.getNamingService().getRelation(intmodid).getInputParameters();
        Iterator i = inputs.iterator();
        while (i.hasNext()) {
            CRelationInputParameter p = (CRelationInputParameter)i.next();
            StringBuffer sb = new StringBuffer();
            String val = p.getDefaultValue();
            // remove notes from value
            if (val.indexOf("|") > -1) {
                val = val.substring(0, val.indexOf("|"));
            }
            sb.append("{").append('"').append("name").append('"').append(":").append('"').append(p.getName()).append('"');
            sb.append(",").append('"').append("defaultValue").append('"').append(":").append('"').append(val).append('"');
            sb.append(",").append('"').append("unit").append('"').append(":").append('"').append(UnitAtom.getUnitDescription(p.getUnit())).append('"');
            sb.append(",").append('"').append("dataType").append('"').append(":").append('"').append(p.getDataType()).append('"').append("}");
            list.add(sb.toString());
        }
        return list;
    }
    
    /**
     * Same as getResrcInputJsonArray, for the relation's outputs.
     */
    public ArrayList getResrcOutputJsonArray(String intmodid) {
        ArrayList list = new ArrayList();
        List outputs = CI.getNamingService().getRelation(intmodid).getOutputParameters();
        Iterator i = outputs.iterator();
        while (i.hasNext()) {
            CRelationOutputParameter p = (CRelationOutputParameter)i.next();
            StringBuffer sb = new StringBuffer();
            String val = p.getDefaultValue();
            // remove notes from value
            if (val.indexOf("|") > -1) {
                val = val.substring(0, val.indexOf("|"));
            }
            sb.append("{").append('"').append("name").append('"').append(":").append('"').append(p.getName()).append('"');
            sb.append(",").append('"').append("defaultValue").append('"').append(":").append('"').append(val).append('"');
            sb.append(",").append('"').append("unit").append('"').append(":").append('"').append(UnitAtom.getUnitDescription(p.getUnit())).append('"');
            sb.append(",").append('"').append("dataType").append('"').append(":").append('"').append(p.getDataType()).append('"').append("}");
            list.add(sb.toString());
        }
        return list;
    }
    
    /**
     * Linear scan over every link's driven list; true as soon as any entry equals fullpname
     * exactly, so the name must be in the "label.param" form getFullParamName produces.
     */
    private boolean isAlreadyDriven(String fullpname) {
        Iterator i = linkDrivens.keySet().iterator();
        while (i.hasNext()) {
            ArrayList drivens = (ArrayList)linkDrivens.get(i.next());
            for (int j=0; j<drivens.size(); j++) {
                if (fullpname.equals(drivens.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Records the current script before addRel or mapParams overwrites it. Parameters are the
     * keys, so a second backup of the same parameter replaces the first.
     */
    private void backupMapping(CRelationInputParameter p) {
        backupMap.put(p, p.getMapping().getMappingScript());
    }
    
    private void clearMappingBackup() {
        backupMap.clear();
    }
    
    /**
     * Puts back every recorded script. The map is not emptied here; only clearMappingBackup does
     * that.
     */
    private void rollbackMapping() {
        Iterator i = backupMap.keySet().iterator();
        while (i.hasNext()) {
            CRelationInputParameter p = (CRelationInputParameter) i.next();
            p.getMapping().setMappingScript((String) backupMap.get(p));
            System.out.println("rolled back mapping of"+p.getName()+" to "+p.getMapping().getMappingScript());
        }
    }
    
    /**
     * Splits a link equation into its terms at "=" and at the internal equivalence marker, for
     * example "B.x = A.y*2" into "B.x" and "A.y*2".
     */
    private List splitEqnTerms(String eqn) {
        String[] brkrs = {"=", "<···>"};
        return splitTerms(eqn, brkrs);
    }
    
    /**
     * Applies each breaker in turn to every term left by the previous pass, trimming the pieces.
     * An empty piece throws "Invalid expression" and a piece starting with any breaker throws
     * "Invalid operation". Each pass walks the terms from last to first, so the order of the
     * result depends on the number of passes; addRel picks the first remaining input as designated
     * driver, so this order matters.
     */
    private List splitTerms(String exp, String[] brkrs) {
        ArrayList terms = new ArrayList();
        terms.add(exp.trim());
        
        for (int i=0; i<brkrs.length;i++) {
            ArrayList newterms = new ArrayList();
            for (int j=terms.size()-1; j>=0; j--) {
                String s = (String) terms.get(j);
                List splitted = Regex.split(brkrs[i],s);
                for (int k=0;k<splitted.size();k++) {
                    String splitee = ((String) splitted.get(k)).trim();
                    if (splitee.equals("")) {
                        throw new RuntimeException("Invalid expression: "+exp+".");
                    } else {
                        // check if no breakers starts the term
                        for (int l=0; l<brkrs.length;l++) {
                            if (splitee.indexOf(brkrs[l]) == 0) {
                                throw new RuntimeException("Invalid operation: "+exp+".");
                            }
                        }
                        newterms.add(splitee);
                    }
                }
            }
            terms = newterms;
        }
        
        return terms;
    }
    
    
    /**
     * Resolves a reference. A dotted name "label.param" looks in the relation with that alias:
     * exact input name, exact output name, then input and output names compared after trimming, so
     * a name stored as " x" still matches "A.x". A name without a dot is looked up among the extra
     * parameters only. Only the first two dot-separated parts are used. Returns null when nothing
     * matches or the relation is unknown.
     */
    private CParameter getParameter(String p) {
        if (p.indexOf(".") != -1) {
            String[] lbls = p.split("\\.");
            
            CRelation crel = CI.getNamingService().getRelation(lbls[0]);
            if (crel == null) {
                return null;
            } else {
                // check and add input
                if (crel.getInputParameterNames().contains(lbls[1]) ) {
                    return crel.getInputParameter(lbls[1]);
                } else if (crel.getOutputParameterNames().contains(lbls[1])) {
                    return crel.getOutputParameter(lbls[1]);
                } else {
                    List ins = crel.getInputParameterNames();
                    for (int i=0;i<ins.size();i++) {
                        String n = (String) ins.get(i);
                        if (n.trim().equals(lbls[1])) {
                            return crel.getInputParameter(n);
                        }
                    }
                    List outs = crel.getOutputParameterNames();
                    for (int i=0;i<outs.size();i++) {
                        String n = (String) outs.get(i);
                        if (n.trim().equals(lbls[1])) {
                            return crel.getOutputParameter(n);
                        }
                    }
                }
            }
        } else {
            if (xparamrel == null) {
                return null;
            }
            if (xparamrel.getInputParameterNames().contains(p)) {
                return xparamrel.getInputParameter(p);
            } else {
                List ins = xparamrel.getInputParameterNames();
                for (int i=0;i<ins.size();i++) {
                    String n = (String) ins.get(i);
                    if (n.trim().equals(p)) {
                        return xparamrel.getInputParameter(n);
                    }
                }
            }
        }
        return null;
        
    }
    
    
    
    /**
     * True only for dotted names naming an output of that relation, exactly or after trimming;
     * extra parameters, which carry no dot, are never outputs.
     */
    private boolean isOutputParameter(String p) {
        if (p.indexOf(".") != -1) {
            String[] lbls = p.split("\\.");
            
            CRelation crel = CI.getNamingService().getRelation(lbls[0]);
            if (crel == null) {
                return false;
            } else {
                if (crel.getOutputParameterNames().contains(lbls[1])) {
                    return true;
                } else {
                    List outs = crel.getOutputParameterNames();
                    for (int i=0;i<outs.size();i++) {
                        String n = (String) outs.get(i);
                        if (n.trim().equals(lbls[1])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Same lookup rules as getParameter, returning whether it would find a parameter; addRel calls
     * this first so getParameter is used only on names that resolve.
     */
    private boolean isValidParameter(String p) {
        if (p.indexOf(".") != -1) {
            String[] lbls = p.split("\\.");
            
            CRelation crel = CI.getNamingService().getRelation(lbls[0]);
            if (crel == null) {
                return false;
            } else {
                if (crel.getInputParameterNames().contains(lbls[1]) ) {
                    return true;
                } else if (crel.getOutputParameterNames().contains(lbls[1])) {
                    return true;
                } else {
                    List ins = crel.getInputParameterNames();
                    for (int i=0;i<ins.size();i++) {
                        String n = (String) ins.get(i);
                        if (n.trim().equals(lbls[1])) {
                            return true;
                        }
                    }
                    List outs = crel.getOutputParameterNames();
                    for (int i=0;i<outs.size();i++) {
                        String n = (String) outs.get(i);
                        if (n.trim().equals(lbls[1])) {
                            return true;
                        }
                    }
                }
            }
        } else {
            if (xparamrel == null) {
                return false;
            }
            if (xparamrel.getInputParameterNames().contains(p)) {
                return true;
            } else {
                List ins = xparamrel.getInputParameterNames();
                for (int i=0;i<ins.size();i++) {
                    String n = (String) ins.get(i);
                    if (n.trim().equals(p)) {
                        return true;
                    }
                }
            }
        }
        return false;
        
    }
    
    
    /**
     * Checks the name against the extra parameters only, exactly or after trimming; false while no
     * extra parameter has been created.
     */
    private boolean isXparam(String p) {
        if (xparamrel == null) {
            return false;
        }
        if (xparamrel.getInputParameterNames().contains(p)) {
            return true;
        } else {
            List ins = xparamrel.getInputParameterNames();
            for (int i=0;i<ins.size();i++) {
                String n = (String) ins.get(i);
                if (n.trim().equals(p)) {
                    return true;
                }
            }
        }
        return false;
        
    }
    
    
    /**
     * Builds "alias.name", for example "A.x" for an instance input or "XP.rate" for an extra
     * parameter. This is the form every link map stores; any other parameter type throws.
     */
    public String getFullParamName(CParameter p) {
        if (p instanceof CRelationInputParameter) {
            return ((CRelationInputParameter)p).getRelation().getRelAlias()+"."+p.getName();
        } else if (p instanceof CRelationOutputParameter) {
            return ((CRelationOutputParameter)p).getRelation().getRelAlias()+"."+p.getName();
        } else {
            throw new RuntimeException("Not a relation parameter: "+p.getClass());
        }
    }
    
    
    /**
     * Clears the old link's mappings and bookkeeping first so its inputs no longer count as
     * already driven, then parses the new equation under the same id.
     */
    public ArrayList editRel(String eqn, String linkid) {
        if (linkDrivens.containsKey(linkid)) {
            deleteMappingScript(linkid);
        }
        return addRel(eqn, linkid);
    }
    
    /**
     * Empties the mapping of every parameter the link drives and forgets the link, and for a link
     * of inputs only, its designated driver and drivens. Each stored name must still resolve to a
     * relation input.
     */
    private void deleteMappingScript(String linkid) {
        ArrayList drivens = (ArrayList)linkDrivens.get(linkid);
        desgDrivens.removeAll(drivens);
        // The driver name that keys linkedInputs is not kept with the link, so the entry is found
        // through its value: Collection.remove drops the first entry whose list equals this one.
        linkedInputs.values().remove(drivens);
        for (int i=0;i<drivens.size();i++) {
            String pname = (String) drivens.get(i);
            CRelationInputParameter p = (CRelationInputParameter) getParameter(pname);
            // Emptying the script unlinks the input; the callers rebuild the interface afterwards,
            // which maps any input that has become independent to its interface parameter.
            p.getMapping().setMappingScript("");
            System.out.println("deleted mapping script of "+pname);
        }
        this.linkDrivens.remove(linkid);
    }
    
    /**
     * Terms that are only added or subtracted must carry equivalent units: each parameter is
     * checked against refu, or against the first of them when refu is null. Any '*' or '/' in the
     * expression skips the check.
     */
    private void checkOperationUnit(Unit refu, ArrayList p2chku, String maptxt) {
        // For example "A.x + B.y - C.z" has its units checked, while in "A.x * 2 + B.y" the single
        // '*' skips the check for the whole expression.
        if (maptxt.indexOf("*") != -1 || maptxt.indexOf("/") != -1) {
            return;
        }
        for (int i=0; i<p2chku.size(); i++) {
            Unit u = new Unit(((CParameter) p2chku.get(i)).getUnit());
            if (refu == null) {
                refu = u;
            } else if (!refu.equivalent(u)) {
                throw new RuntimeException("The units '"+getUnitLabel(refu)+"' and '"+getUnitLabel(u)+"' are incompatible.");
            }
        }
    }
    
    /**
     * Parses a link equation, sets the mapping script of each driven input and records the link.
     * Each term is a relation output (the single driver), an input or extra parameter (driven), a
     * number, or an expression whose parameters all become drivers; at most one term may be an
     * output, number or expression. With no driver term, the first input drives the rest. A null
     * linkidedit makes a new id. Returns [[linklist, linkdef, id, "rel" or "map"], [input JSON,
     * output JSON, JSON of parameters to hide]].
     */
    public ArrayList addRel(String eqn, String linkidedit) {
        // first fix plussigns
        eqn = eqn.replaceAll("plussignplussign","+");
        
        // The line above turns the token "plussignplussign" back into '+' before any parsing; here
        // "<--->" becomes the internal marker that splitEqnTerms splits on.
        eqn = eqn.replaceAll("<--->","<···>");  // use the latter one in all internal processing
        
        List drivers = new ArrayList();
        List drivens = new ArrayList();
        String maptxt = "";
        boolean hasDriver = false;
        boolean isOp = false;
        List terms = splitEqnTerms(eqn);
        
        // gather drivers and driven parameters
        Unit refu = null;
        // refu is the unit of the first whole-term parameter, and every later whole-term parameter
        // must be equivalent: two length units pass, a length and a mass throw. Expression
        // operands are checked against it by checkOperationUnit, which only reads it, so they
        // never become the reference.
        for (int j=0; j<terms.size();j++) {
            String p = ((String) terms.get(j)).trim();
            if (isValidParameter(p)) {
                // check for parameter units first
                CParameter cp = getParameter(p);
                try {
                    Unit u = new Unit(cp.getUnit());
                    if (refu == null) {
                        refu = u;
                    } else {
                        if (!refu.equivalent(u)) {
                            throw new RuntimeException("The units '"+getUnitLabel(refu)+"' and '"+getUnitLabel(u)+"' are incompatible.");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Unit throws IllegalArgumentException for a unit string it cannot parse; it
                    // is rethrown naming the parameter reference.
                    throw new RuntimeException("The provided unit of parameter "+p+" is invalid. "+e.getMessage());
                }
                
                // An output as a whole term is the driver, and its text as written becomes the
                // mapping script; any second output, number or expression term throws.
                if (isOutputParameter(p)) {
                    if (hasDriver) {
                        throw new RuntimeException("Found at least two sets of operated parameters ("+maptxt+" and "+p+") in the link definition. Only one set of operated parameters is allowed.");
                    } else {
                        drivers.add(cp);
                        maptxt = p;
                        hasDriver = true;
                    }
                } else {
                    drivens.add(getParameter(p));
                }
            } else {
                // A literal such as "5" counts as the one driving term and becomes the mapping
                // script, but adds nothing to drivers.
                if (NumberUtils.isNumber(p)) {
                    if (hasDriver) {
                        throw new RuntimeException("Found at least two sets of operated parameters ("+maptxt+" and "+p+") in the link definition. Only one set of operated parameters is allowed.");
                    } else {
                        maptxt = p;
                        hasDriver = true;
                    }
                } else  {
                    // this is an operation
                    if (hasDriver) {
                        throw new RuntimeException("Found at least two sets of operated parameters ("+maptxt+" and "+p+") in the link definition. Only one set of operated parameters is allowed.");
                    } else {
                        // The whole expression text is the mapping script; the loop below only
                        // finds its operands. At each operator or parenthesis the text before it
                        // is tested: a parameter becomes a driver and is queued for the unit
                        // check, a number or empty text is skipped, and scanning restarts just
                        // after that character. Trace for "A.x*2+B.y": at '*' "A.x" is taken and
                        // "2+B.y" remains; at '+' "2" is skipped and "B.y" remains, which is a
                        // parameter, so it is taken and the loop stops.
                        maptxt = p;
                        hasDriver = true;
                        
                        int pointer = 0;
                        String str2scan = p;
                        ArrayList p2chku = new ArrayList();
                        while (pointer<str2scan.length()) {
                            String thischar = String.valueOf(str2scan.charAt(pointer));
                            if (operaters.contains(thischar) || specialshars.contains(thischar)) {
                                String str2chk = str2scan.substring(0,pointer).trim();
                                if (isValidParameter(str2chk)) {
                                    // An extra parameter is written with the "XP." prefix in the
                                    // mapping text, because XP is the alias of the extra parameter
                                    // relation. Only bare whole names are prefixed, so a later
                                    // pass over the same name leaves "XP.name" as it is.
                                    if (isXparam(str2chk)) {
                                        maptxt = maptxt.replaceAll("(?<![\\w.])"+str2chk+"(?!\\w)", "XP."+str2chk);
                                    }
                                    drivers.add(getParameter(str2chk));
                                    p2chku.add(getParameter(str2chk));
                                    str2scan = str2scan.substring(pointer+1,str2scan.length()).trim();
                                    // Setting -1 lets the increment at the end of the loop bring
                                    // the scan to index 0 of the shortened text.
                                    pointer = -1;
                                } else if (NumberUtils.isNumber(str2chk) || str2chk.equals("") ) {
                                    str2scan = str2scan.substring(pointer+1,str2scan.length()).trim();
                                    pointer = -1;
                                }
                                
                            } else if (specialshars.contains(thischar)) {
                                str2scan = str2scan.substring(pointer+1,str2scan.length()).trim();
                                pointer = -1;
                            } else if (pointer==str2scan.length()-1) {
                                // At the last character the whole remaining text must be a
                                // parameter or a number; anything else, such as the unknown name
                                // in "foo+A.x", throws the invalid-expression error.
                                str2scan = str2scan.trim();
                                if (isValidParameter(str2scan)) {
                                    drivers.add(getParameter(str2scan));
                                    p2chku.add(getParameter(str2scan));
                                } else if (!NumberUtils.isNumber(str2scan)) {
                                    throw new RuntimeException("The link definition contains an invalid expression: "+str2scan);
                                }
                            }
                            // stop once the remaining text is a single operand
                            if (isValidParameter(str2scan)) {
                                if (isXparam(str2scan)) {
                                    maptxt = maptxt.replaceAll("(?<![\\w.])"+str2scan+"(?!\\w)", "XP."+str2scan);
                                }
                                drivers.add(getParameter(str2scan));
                                p2chku.add(getParameter(str2scan));
                                break;
                            }
                            if (NumberUtils.isNumber(str2scan)) {
                                break;
                            }
                            pointer ++;
                            isOp = true;
                        }
                        // check if units work for the operation
                        checkOperationUnit(refu, p2chku, maptxt);
                    }
                }
            }
        }
        
        boolean isOnlyInputsLink = false;
        // set mapping between drivers and driven
        String desDvrName = "";
        // With no driver term, the first collected input becomes the designated driver and the
        // others copy its full name: if A.x comes first, B.x gets the script "A.x". A lone input,
        // or a number with a single input, is rejected here.
        if (drivers.isEmpty()) {
            if (drivens.size()<2) {
                throw new RuntimeException("At least 2 parameters are needed to make a link.");
            } else {
                isOnlyInputsLink = true;
                CRelationInputParameter ddvr = (CRelationInputParameter)drivens.remove(0);
                drivers.add(ddvr);
                String fullDvrName = getFullParamName(ddvr);
                desDvrName = fullDvrName;
                maptxt = fullDvrName;
            }
        } else if (drivens.isEmpty()) {
            throw new RuntimeException("The specified link does not specify a parameter to be driven.");
        }
        StringBuffer linklist = new StringBuffer();
        StringBuffer linkdef = new StringBuffer();
        ArrayList drivennames = new ArrayList();
        // Every driven input gets the same script. Its old script is backed up before any check,
        // so a failure on any driven rolls back all drivens handled so far, including itself.
        for (int i=0;i<drivens.size();i++) {
            CRelationInputParameter p = (CRelationInputParameter)drivens.get(i);
            
            // backup mapping of the driven parameters
            backupMapping(p);
            
            try {
                
                // check whether target parameter is already driven
                String fullpName = getFullParamName(p);
                // An input may be driven by only one link; a second link onto B.x fails here.
                if (isAlreadyDriven(fullpName)) {
                    throw new RuntimeException("Cannot create the link because "+fullpName+" is already being drive"
                    + "n by another link definition.");
                }
                
                
                // check for execution loop
                for (int j=0;j<drivers.size();j++) {
                    String fullDvrName = getFullParamName((CParameter)drivers.get(j));
                    
                    // The input's getDrivensBy(false) list is checked for each driver's full name;
                    // a match is refused as an execution loop.
                    List prevDrivens = p.getDrivensBy(false);
                    if (prevDrivens.contains(fullDvrName)) {
                        throw new RuntimeException("Cannot make the specified link because doing so will create an execution loop. ("+fullpName+" is already driving "+fullDvrName+").");
                    }
                }
                
                
                p.getMapping().setMappingScript(maptxt);
                System.out.println("set mapping script of "+p.getName()+" to "+maptxt);
                
                // update linklist and linkdef
                linklist.append(fullpName.replaceAll("\\.","::")).append(",");
                // linklist uses "::" between label and parameter, the form mapParams accepts,
                // while linkdef removes every "XP." so extra parameters read by bare name, for
                // example "B.x = rate*2".
                linkdef.append(fullpName.replaceAll("XP\\.","")).append(" = ");
                
                drivennames.add(fullpName);
                
            } catch (RuntimeException e) {
                // rollback mapping before rethrow e
                rollbackMapping();
                throw e;
            }
            
        }
        // Reached only when every driven was mapped, so the backups are no longer needed.
        clearMappingBackup();
        
        // Drivers follow the drivens, comma-separated: for "B.x = A.y" linklist is "B::x,A::y".
        for (int j=0;j<drivers.size();j++) {
            String fullDvrName = getFullParamName((CParameter)drivers.get(j));
            linklist.append(fullDvrName.replaceAll("\\.","::"));
            if (j<drivers.size()-1) {
                linklist.append(",");
            }
        }
        linkdef.append(maptxt.replaceAll("XP\\.",""));
        
        // keep track of driving parameters and num of links
        String thislinkid;
        // Editing keeps the given id; otherwise the shared counter advances, so ids stay unique
        // across addRel and mapParams.
        if (linkidedit==null) {
            linkid ++;
            thislinkid = Integer.toString(linkid);
        } else {
            thislinkid = linkidedit;
        }
        
        // Only links without an output, number or expression driver record a designated driver;
        // the interface rebuild below then leaves the drivens out of its outputs.
        if (isOnlyInputsLink) {
            linkedInputs.put(desDvrName, drivennames);
            desgDrivens.addAll(drivennames);
        }
        linkDrivens.put(thislinkid, drivennames);
        linkdefs.put(thislinkid, linkdef.toString());
        // update interface and get json
        // outputs: linklist, linkdef, linkid, "map" or "rel"
        String[] resp = new String[4];
        resp[0] = linklist.toString();
        resp[1] = linkdef.toString();
        resp[2] = thislinkid;
        // "rel" when the expression scanner made at least one full pass, "map" for links of plain
        // parameters or numbers.
        resp[3] = (isOp)?"rel":"map";
        
        ArrayList respArr = new ArrayList();
        respArr.add(resp);
        
        // The rebuild returns [independent parameters, other parameters] as CParameter lists, used
        // below to place each parameter. The second list still holds any designated drivens among
        // them, although the interface omits those.
        ArrayList inoutlists = refreshDefaultInterface();
        ArrayList inputs = (ArrayList) inoutlists.get(0);
        ArrayList outputs = (ArrayList) inoutlists.get(1);
        
        
        ArrayList ifacejson = new ArrayList();
        if (isOnlyInputsLink) {
            // if only inputs are linked, then we need to figure out which input
            // will be the result parameter and return that to the client through an additional parameter
            
            CRelationInputParameter desgdriver = (CRelationInputParameter)drivers.get(0);
            
            if (desgdriver == null || (!linkedInputs.containsKey(getFullParamName(desgdriver)))) {
                throw new RuntimeException("Only input parameters are linked, but the system could not designate one to be a driving parameter.");
            } else {
                
                
                // When editing, parameters of the old link are added so the client refreshes them
                // too; for a fresh link only the labelled driver and the hidden drivens are sent.
                ArrayList ifaceins = new ArrayList();
                ArrayList ifaceouts = new ArrayList();
                if (linkidedit!=null) {
                    getJSONSimviewUpdate(inputs,outputs,ifaceins,ifaceouts, linkidedit);
                }
                ArrayList jsonin = createSimviewJsonForParameters(ifaceins);
                ArrayList jsonout = createSimviewJsonForParameters(ifaceouts);
                
                // get label if input is in consistent with others
                String label = desgdriver.getQualifiedName();
                // Builds the label suffix from the recorded drivens, for example "(consistent
                // with: B.x, C.x)" appended to the driver's qualified name.
                ArrayList thisdrivens = (ArrayList) linkedInputs.get(getFullParamName(desgdriver));
                StringBuffer sb = new StringBuffer(" (consistent with: ");
                for (int j=0;j<thisdrivens.size();j++) {
                    sb.append(thisdrivens.get(j));
                    sb.append(j<thisdrivens.size()-1?", ":")");
                }
                label = label+sb.toString();
                
                if (inputs.contains(desgdriver)) {
                    jsonin.add(createSimviewJsonForParameter(desgdriver,label));
                } else if (outputs.contains(desgdriver)) {
                    jsonout.add(createSimviewJsonForParameter(desgdriver,label));
                } else {
                    throw new RuntimeException("Could not figure out whether the designated driving parameter is an input or output in the integration");
                }
                
                ifacejson.add(jsonin);
                ifacejson.add(jsonout);
                // The third list holds the drivens, which now copy the driver and are to be
                // removed from the client's view.
                ifacejson.add(createSimviewJsonForParameters(drivens));
            }
            
        } else {
            ArrayList ifaceins = new ArrayList();
            ArrayList ifaceouts = new ArrayList();
            // Driven inputs are sent in the output list; each driver goes to inputs or outputs
            // according to the rebuilt interface. A driver found in neither throws after the link
            // has already been recorded.
            ifaceouts.addAll(drivens);
            
            for (int i=0;i<drivers.size();i++) {
                CParameter p = (CParameter) drivers.get(i);
                if (inputs.contains(p)) {
                    ifaceins.add(p);
                } else if (outputs.contains(p)) {
                    ifaceouts.add(p);
                } else {
                    throw new RuntimeException("Could not figure out whether the driving parameter is an input or output in the integration");
                }
            }
            if (linkidedit!=null) {
                getJSONSimviewUpdate(inputs,outputs,ifaceins,ifaceouts, linkidedit);
            }
            ifacejson.add(createSimviewJsonForParameters(ifaceins));
            ifacejson.add(createSimviewJsonForParameters(ifaceouts));
            // An empty third list: nothing is hidden for a link with an output, number or
            // expression driver.
            ifacejson.add(new ArrayList());
        }
        respArr.add(ifacejson);
        System.out.println("ifacejson: "+ifacejson);
        
        
        // Stores drivers then drivens so deleteLink and a later edit can re-send every parameter
        // this link touched.
        ArrayList allparams = new ArrayList();
        allparams.addAll(drivers);
        allparams.addAll(drivens);
        paramsInLinks.put(thislinkid, allparams);
        
        return respArr;
    }
    
    
    /**
     * Adds to ifacein or ifaceout each parameter of the link's earlier version that is not already
     * listed, placed by the rebuilt interface's lists. It must run before paramsInLinks is
     * overwritten for that id, which addRel does only afterwards.
     */
    private void getJSONSimviewUpdate(ArrayList sysinputs, ArrayList sysoutputs, ArrayList ifacein, ArrayList ifaceout, String linkidedit) {
        ArrayList olds = (ArrayList) paramsInLinks.get(linkidedit);
        for (int i=0;i<olds.size();i++) {
            CParameter p = (CParameter) olds.get(i);
            if (!(ifacein.contains(p) || ifaceout.contains(p))) {
                System.out.println("will update "+p.getQualifiedName()+" in simview");
                if (sysinputs.contains(p)) {
                    ifacein.add(p);
                } else if (sysoutputs.contains(p)) {
                    ifaceout.add(p);
                } else {
                    throw new RuntimeException("Could not figure out whether the parameter "+p.getQualifiedName()+" is an "
                    +"input or output in the integration");
                }
            }
        }
    }
    
    /**
     * Builds a link from parameters the client picked as "label::param" strings. All units must be
     * equivalent and at most one may be an output. With an output, every input is mapped to it;
     * without one, the first input is the designated driver and the others copy it. Names must
     * match exactly, with no trimmed fallback as in getParameter. Always creates a new id and
     * reports "map".
     */
    public ArrayList mapParams(JSONArray params) {
        ArrayList ins = new ArrayList();
        ArrayList outs = new ArrayList();
        Unit refu = null;
        for (int i=0; i<params.size();i++) {
            String lbl = (String)params.get(i);
            // Each entry must contain "::"; "A::x" gives label "A" and name "x", and the label
            // must name an existing relation.
            String[] t = lbl.split("::");
            String intmodlbl = t[0];
            String pname = t[1];
            
            // get parameters
            CRelation crel = CI.getNamingService().getRelation(intmodlbl);
            if (crel.getInputParameterNames().contains(pname)) {
                CRelationInputParameter in = crel.getInputParameter(pname); 
                
                try {
                    Unit u = new Unit(in.getUnit());
                    if (refu == null) {
                        refu = u;
                    } else {
                        if (!refu.equivalent(u)) {
                            throw new RuntimeException("The units '"+getUnitLabel(refu)+"' and '"+getUnitLabel(u)+"' are incompatible.");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("The provided unit of parameter "+pname+" is invalid. "+e.getMessage());
                }
                
                
                ins.add(in);
            } else if (crel.getOutputParameterNames().contains(pname)) {
                CRelationOutputParameter out = crel.getOutputParameter(pname); 
                
                try {
                    Unit u = new Unit(out.getUnit());
                    if (refu == null) {
                        refu = u;
                    } else {
                        if (!refu.equivalent(u)) {
                            throw new RuntimeException("The units '"+getUnitLabel(refu)+"' and '"+getUnitLabel(u)+"' are incompatible.");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("The provided unit of parameter "+pname+" is invalid. "+e.getMessage());
                }
                
                
                outs.add(out);
                // A second output aborts before any mapping has been changed.
                if (outs.size()>1) {
                    throw new RuntimeException("Cannot map more than one output parameters");
                }
            } else {
                throw new RuntimeException("Invalid parameter reference: '"+pname+"'.");
            }
        }
        
        
        StringBuffer linklist = new StringBuffer();
        StringBuffer linkdef = new StringBuffer();
        CRelationInputParameter desgdriver = null;
        
        // no output selected, set driver to the first input
        if (outs.size() == 0) {     
            
            // An empty selection fails here, as there is no first input. Example: inputs A.x, B.x,
            // C.x make A.x the driver and map B.x and C.x to "A.x".
            CRelationInputParameter driver = (CRelationInputParameter)ins.get(0);
            String maptxt = getFullParamName(driver);
            desgdriver = driver;
            String fullDvrName = getFullParamName(driver);
            
            ArrayList drivennames = new ArrayList();
            for (int i=1;i<ins.size();i++) {
                CRelationInputParameter p = (CRelationInputParameter)ins.get(i);
                
                // backup mapping of the driven parameters
                this.backupMapping(p);
                
                try {
                    
                    // check whether target parameter is already driven
                    String fullpName = getFullParamName(p);
                    if (isAlreadyDriven(fullpName)) {
                        throw new RuntimeException("Cannot create the link because "+fullpName+" is already being drive"
                        + "n by another link definition.");
                    }
                    
                    // check for execution loop
                    List prevDrivens = p.getDrivensBy(false);
                    if (prevDrivens.contains(fullDvrName)) {
                        throw new RuntimeException("Cannot map "+fullpName+" to "+fullDvrName+" because doing so "
                        + "will create an execution loop. ("+fullpName+" is already driving "+fullDvrName+").");
                    }
                    
                    p.getMapping().setMappingScript(maptxt);
                    System.out.println("set mapping script of "+p.getName()+" to "+maptxt);
                    
                    
                    // update linklist and linkdef
                    linklist.append(fullpName.replaceAll("\\.","::")).append(",");
                    linkdef.append(fullpName.replaceAll("XP\\.","")).append(" = ");
                    drivennames.add(fullpName);
                    
                } catch (RuntimeException e) {
                    // rollback mapping before rethrow e
                    this.rollbackMapping();
                    throw e;
                }
            }
            this.clearMappingBackup();
            // The counter advances only after every mapping succeeded, so a refused link uses up
            // no id.
            linkid ++;
            linkDrivens.put(Integer.toString(linkid), drivennames);
            
            // Same designated-driver bookkeeping as addRel, so interface rebuilds hide the copying
            // inputs.
            desgDrivens.addAll(drivennames);
            linkedInputs.put(fullDvrName, drivennames);
            
            linklist.append(fullDvrName.replaceAll("\\.","::"));
            linkdef.append(fullDvrName.replaceAll("XP\\.",""));
            
        } else {
            CRelationOutputParameter driver = (CRelationOutputParameter)outs.get(0);
            System.out.println("driver "+driver);
            // Same text getFullParamName would give, for example "A.y"; every selected input gets
            // it as script, and no designated driver is recorded in this branch.
            String maptxt = driver.getRelation().getRelAlias()+"."+driver.getName();
            
            String fullDvrName = driver.getRelation().getRelAlias()+"."+driver.getName();
            
            ArrayList drivennames = new ArrayList();
            for (int i=0;i<ins.size();i++) {
                CRelationInputParameter p = (CRelationInputParameter)ins.get(i);
                
                // backup mapping of the driven parameters
                this.backupMapping(p);
                
                try {
                    
                    // check whether target parameter is already driven
                    String fullpName = p.getRelation().getRelAlias()+"."+p.getName();
                    if (isAlreadyDriven(fullpName)) {
                        throw new RuntimeException("Cannot create the link because "+fullpName+" is already being drive"
                        + "n by another link definition.");
                    }
                    
                    // check for execution loop
                    List prevDrivens = p.getDrivensBy(false);
                    if (prevDrivens.contains(fullDvrName)) {
                        throw new RuntimeException("Cannot map "+fullpName+" to "+fullDvrName+" because doing so "
                        + "will create an execution loop. ("+fullpName+" is already driving "+fullDvrName+").");
                    }
                    
                    p.getMapping().setMappingScript(maptxt);
                    System.out.println("set mapping script of "+p.getName()+" to "+maptxt);
                    
                    
                    // update linklist and linkdef
                    linklist.append(fullpName.replaceAll("\\.","::")).append(",");
                    linkdef.append(fullpName.replaceAll("XP\\.","")).append(" = ");
                    drivennames.add(fullpName);
                    
                } catch (RuntimeException e) {
                    // rollback mapping before rethrow e
                    this.rollbackMapping();
                    throw e;
                }
            }
            this.clearMappingBackup();
            linkid ++;
            linkDrivens.put(Integer.toString(linkid), drivennames);
            
            linklist.append(fullDvrName.replaceAll("\\.","::"));
            linkdef.append(fullDvrName.replaceAll("XP\\.",""));
        }
        // Either branch left linkid at the new link's id.
        linkdefs.put(Integer.toString(linkid), linkdef.toString());
        
        // update interface and get json
        String[] resp = new String[4];
        resp[0] = linklist.toString();
        resp[1] = linkdef.toString();
        resp[2] = Integer.toString(linkid);
        resp[3] = "map";
        
        ArrayList respArr = new ArrayList();
        respArr.add(resp);
        
        ArrayList inoutlists = refreshDefaultInterface();
        ArrayList inputs = (ArrayList) inoutlists.get(0);
        ArrayList outputs = (ArrayList) inoutlists.get(1);
        
        
        ArrayList ifacejson = new ArrayList();
        
        System.out.println("outs.size() "+outs.size());
        
        if (outs.size() == 0) {
            if (desgdriver == null || (!linkedInputs.containsKey(getFullParamName(desgdriver)))) {
                throw new RuntimeException("Only input parameters are linked, but the system could not designate one to be a driving parameter.");
            } else {
                
                // get label if input is in consistent with others
                String label = desgdriver.getQualifiedName();
                // Same label suffix as addRel, listing the inputs copying the driver.
                ArrayList drivens = (ArrayList) linkedInputs.get(getFullParamName(desgdriver));
                StringBuffer sb = new StringBuffer(" (consistent with: ");
                for (int j=0;j<drivens.size();j++) {
                    sb.append(drivens.get(j));
                    sb.append(j<drivens.size()-1?", ":")");
                }
                label = label+sb.toString();
                
                ArrayList jsonin = new ArrayList();
                ArrayList jsonout = new ArrayList();
                if (inputs.contains(desgdriver)) {
                    jsonin.add(createSimviewJsonForParameter(desgdriver,label));
                } else if (outputs.contains(desgdriver)) {
                    jsonout.add(createSimviewJsonForParameter(desgdriver,label));
                } else {
                    throw new RuntimeException("Could not figure out whether the designated driving parameter is an input or output in the integration");
                }
                
                ifacejson.add(jsonin);
                ifacejson.add(jsonout);
                
                // Every selected input except the driver is to be hidden from the client's view.
                ArrayList jsonremove = new ArrayList(ins);
                jsonremove.remove(desgdriver);
                ifacejson.add(createSimviewJsonForParameters(jsonremove));
            }
            
        } else {
            ArrayList ifaceins = new ArrayList();
            ArrayList ifaceouts = new ArrayList();
            // As in addRel, the mapped inputs are sent in the output list and the output is placed
            // by the rebuilt interface.
            ifaceouts.addAll(ins);
            
            CParameter p = (CParameter) outs.get(0);
            if (inputs.contains(p)) {
                ifaceins.add(p);
            } else if (outputs.contains(p)) {
                ifaceouts.add(p);
            } else {
                throw new RuntimeException("Could not figure out whether the driving parameter is an input or output in the integration");
            }
            
            
            ifacejson.add(createSimviewJsonForParameters(ifaceins));
            ifacejson.add(createSimviewJsonForParameters(ifaceouts));
            ifacejson.add(new ArrayList());
            
        }
        respArr.add(ifacejson);
        System.out.println("ifacejson: "+ifacejson);
        
        
        // Inputs first, then the output if any, for deleteLink to re-send later.
        ArrayList allparams = new ArrayList();
        allparams.addAll(ins);
        allparams.addAll(outs);
        paramsInLinks.put(Integer.toString(linkid), allparams);
        
        return respArr;
    }
    
    
    /**
     * Adds an extra parameter as an input of the XP relation, creating that relation on first use,
     * and rebuilds the interface. Returns [{name, default, unit description, type},
     * simulation-view JSON]; the array is the same one stored in xparams for save.
     */
    public ArrayList addNewXParam(String name, String val, String type, String unit) {
        if (xparamrel == null) {
            xparamrel = CI.addLocalRelation("extra parameter relation", "XP");
        }
        
        // Duplicates are checked against xparams before anything is added to the relation.
        if (xparams.keySet().contains(name)) {
            throw new RuntimeException("The parameter name '"+name+"' has already been used.");
        }
        
        CRelationInputParameter p = xparamrel.addInputParameter(name);
        p.setDataType(type);
        p.setDefaultValue(val);
        // An empty unit is read as the description "no unit"; a description UnitAtom does not know
        // gives null.
        String unitAbb = UnitAtom.getUnitNameFromDescription(unit.equals("")?"no unit":unit);
        if (unitAbb == null) {
            // The input was already added above, so it is removed again before throwing and the
            // name can be used in a later call.
            xparamrel.removeInputParameter(name);
            throw new RuntimeException("The provided unit '"+unit+"' is invalid.");
        }
        p.setUnit(unitAbb);
        
        String[] vals = {p.getName(), p.getDefaultValue(), UnitAtom.getUnitDescription(p.getUnit()), p.getDataType()};
        xparams.put(p.getName(),vals);
        
        ArrayList respArr = new ArrayList();
        respArr.add(vals);
        
        refreshDefaultInterface();
        
        respArr.add(createSimviewJsonForParameter(p,p.getName()));
        return respArr;
    }
    
    /**
     * Deletes the links the caller lists, removes the parameter from the XP relation and xparams,
     * and rebuilds the interface. The links come from the caller and are not looked up here.
     * Returns the removed parameter's JSON, read from the object after removal; an unknown name
     * throws before anything changes.
     */
    public String deleteXParam(String name, JSONArray linkids) {
        CParameter p = (xparamrel == null) ? null : xparamrel.getInputParameter(name);
        if (xparamrel != null && p != null) {
            for (int i=0;i<linkids.size();i++) {
                deleteLink((String) linkids.get(i));
            }
            xparamrel.removeInputParameter(name);
            xparams.remove(name);
            // refresh default interface
            refreshDefaultInterface();
        } else {
            throw new RuntimeException("The parameter '"+name+"' does not exist.");
        }
        return createSimviewJsonForParameter(p);
    }
    
    
    /**
     * Removes the link's mappings and definition, rebuilds the interface, then sorts every
     * parameter the link touched into input and output JSON so the client shows them again.
     * Returns [input JSON, output JSON]; deleteIntModel and deleteResource rely on that order. The
     * id must have a paramsInLinks entry.
     */
    public ArrayList deleteLink(String linkid) {
        System.out.println("deleting mapping script for link: "+linkid);
        
        // An id unknown to linkDrivens skips the mapping step.
        if (this.linkDrivens.containsKey(linkid)) {
            deleteMappingScript(linkid);
        }
        this.linkdefs.remove(linkid);
        
        // Rebuilt after the mappings are cleared, so formerly driven inputs are classified by the
        // new state.
        ArrayList inoutlists = refreshDefaultInterface();
        ArrayList inputs = (ArrayList) inoutlists.get(0);
        ArrayList outputs = (ArrayList) inoutlists.get(1);
        
        ArrayList params = (ArrayList) paramsInLinks.get(linkid);
        
        ArrayList ifacein = new ArrayList();
        ArrayList ifaceout = new ArrayList();
        for (int i=0;i<params.size();i++) {
            CParameter p = (CParameter) params.get(i);
            
            if (inputs.contains(p)) {
                ifacein.add(p);
            } else if (outputs.contains(p)) {
                ifaceout.add(p);
            } else {
                throw new RuntimeException("Could not figure out whether the parameter "+p.getQualifiedName()+" is an "
                +"input or output in the integration");
            }
        }
        
        // Removed only after its parameters have been read above.
        paramsInLinks.remove(linkid);
        
        ArrayList ifacejson = new ArrayList();
        ifacejson.add(createSimviewJsonForParameters(ifacein));
        ifacejson.add(createSimviewJsonForParameters(ifaceout));
        
        return ifacejson;
    }
    
    /**
     * Deletes the listed links, collecting the JSON of parameters to show again, then removes the
     * relation labelled intmodid and rebuilds the interface. The relation's parameters are turned
     * into JSON before removal and form the third list of [inputs, outputs, to remove]. The label
     * is not handed out again.
     */
    public ArrayList deleteIntModel(String intmodid, JSONArray linkids) {
        if (!intmods.keySet().contains(intmodid)) {
            throw new RuntimeException("The specified model instance does not exist.");
        }
        
        ArrayList inputjson = new ArrayList();
        ArrayList outputjson = new ArrayList();
        
        for (int i=0; i<linkids.size();i++) {
            String id = (String) linkids.get(i);
            ArrayList thislinkjson = deleteLink(id);
            inputjson.addAll((ArrayList) thislinkjson.get(0));
            outputjson.addAll((ArrayList) thislinkjson.get(1));
        }
        
        ArrayList removejson = new ArrayList();
        
        CRelation rel = CI.getNamingService().getRelation(intmodid);
        removejson.addAll(createSimviewJsonForParameters(rel.getInputParameters()));
        removejson.addAll(createSimviewJsonForParameters(rel.getOutputParameters()));
        
        
        intmods.remove(intmodid);
        CI.removeRelation(intmodid);
        
        // refresh default interface
        refreshDefaultInterface();
        
        ArrayList simv = new ArrayList();
        simv.add(inputjson);
        simv.add(outputjson);
        simv.add(removejson);
        
        return simv;
    }
    
    
    /**
     * Deletes the listed links, then each listed instance with an empty link list since its links
     * are already gone, and finally the resource entry. Only each instance's removal list is kept,
     * so the reply is [inputs, outputs, removed] like deleteIntModel's.
     */
    public ArrayList deleteResource(String resrcid, JSONArray linkids, JSONArray intmodids) {
        if (!resources.keySet().contains(resrcid)) {
            throw new RuntimeException("The specified resource model does not exist.");
        }
        
        ArrayList inputjson = new ArrayList();
        ArrayList outputjson = new ArrayList();
        for (int i=0; i<linkids.size();i++) {
            String id = (String) linkids.get(i);
            ArrayList thislinkjson = deleteLink(id);
            inputjson.addAll((ArrayList) thislinkjson.get(0));
            outputjson.addAll((ArrayList) thislinkjson.get(1));
        }
        ArrayList removejson = new ArrayList();
        for (int i=0; i<intmodids.size();i++) {
            String intmodid = (String) intmodids.get(i);
            ArrayList thislinkjson = deleteIntModel(intmodid, new JSONArray());
            removejson.addAll((ArrayList) thislinkjson.get(2));
        }
        resources.remove(resrcid);
        ArrayList simv = new ArrayList();
        simv.add(inputjson);
        simv.add(outputjson);
        simv.add(removejson);
        
        return simv;
    }
    
    /**
     * Reads the unit table the first time it finds UnitAtom empty, then returns the unit
     * descriptions by category.
     */
    public HashMap getUnitList() {
        if (UnitAtom.getAllUnits().size() == 0) {
            this.initUnit();
        }
        return UnitAtom.getCategorizedUnitDescriptions();
    }
    
    private void initUnit() {
        try {
            // The built-in unit text is turned into bytes with the platform's default charset and
            // parsed by UnitTab.read; a read error becomes an unchecked exception.
            InputStream is = new ByteArrayInputStream(CommonUnit.DATA.getBytes());
            UnitTab.read(is);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading unit data");
        }
    }
    
    /**
     * Rebuilds the whole XML document from the current state; nothing is written to disk here.
     * Sections follow in order: resources, instances (label to resource id), extra parameters,
     * link definitions, the label and link counters, the simulation views and, when set, the
     * origin id. Any failure is rethrown as a RuntimeException carrying only the message.
     */
    public void save(boolean useResrcIDOnly, String simv, String curv, String showsimv) {
        try {
            // Clearing first lets each save add a fresh root element.
            document.clearContent();
            Element root = document.addElement("lornevik-integration");
            
            Element resrces = root.addElement("resources");
            Iterator i = resources.keySet().iterator();
            while (i.hasNext()) {
                ResourceInfo rinfo = (ResourceInfo) resources.get(i.next());
                Element resrc = resrces.addElement("resource");
                // With useResrcIDOnly only the id is written; otherwise the connection details are
                // written too, including the login and password attributes.
                if (useResrcIDOnly) {
                    resrc.addAttribute("id",Integer.toString(rinfo.getId()));
                } else {
                    resrc.addAttribute("id",Integer.toString(rinfo.getId()))
                    .addAttribute("modelname",rinfo.getModelname())
                    .addAttribute("ifacename",rinfo.getIfacename())
                    .addAttribute("server",rinfo.getServerIP())
                    .addAttribute("space",rinfo.getSpace())
                    .addAttribute("path",rinfo.getPath())
                    .addAttribute("login",rinfo.getAccessLogin())
                    .addAttribute("pwd",rinfo.getAccessPassword());
                }
            }
            
            Element instances = root.addElement("resource-instances");
            Iterator j = intmods.keySet().iterator();
            while (j.hasNext()) {
                String lbl = (String) j.next();
                instances.addElement("instance").addAttribute("label", lbl).addAttribute("resource-id", (String) intmods.get(lbl));
            }
            
            Element iparams = root.addElement("integration-parameters");
            Iterator k = xparams.keySet().iterator();
            while (k.hasNext()) {
                String[] vals = (String[]) xparams.get(k.next());
                iparams.addElement("parameter")
                .addAttribute("name", vals[0])
                .addAttribute("default-value", vals[1])
                .addAttribute("unit", vals[2])
                .addAttribute("type", vals[3]);
            }
            
            Element defs = root.addElement("link-definitions");
            // Only definition texts are written, not link ids, and in HashMap iteration order
            // rather than creation order.
            Iterator l = linkdefs.keySet().iterator();
            while (l.hasNext()) {
                String id = (String) l.next();
                defs.addElement("definition").addAttribute("value", (String) linkdefs.get(id));
            }
            
            Element inds = root.addElement("indexes");
            // These counters let a reload continue through setLabelindex and setLinkid without
            // handing out labels or ids again.
            inds.addElement("label-index").addAttribute("value",Integer.toString(this.labelindex));
            inds.addElement("link-index").addAttribute("value",Integer.toString(this.linkid));
            
            // write simview
            Element simvnode = root.addElement("simulation-views");
            simvnode.addAttribute("current-view", curv);
            // Only "true", in any case, gives true; null or any other text gives false.
            boolean showing = Boolean.valueOf(showsimv).booleanValue(); 
            simvnode.addAttribute("showing", Boolean.toString(showing));
            // simv must be a JSON object of view name to an object of parameter id to an object
            // whose label, value, unit, datatype, status and group are strings; a value of another
            // type fails its String cast and ends the save.
            JSONObject view = (JSONObject)JSONValue.parse(simv);
            Iterator m = view.keySet().iterator();
            while (m.hasNext()) {
                String viewname = (String) m.next();
                Element viewnode = simvnode.addElement("view").addAttribute("name",viewname);
                
                JSONObject details = (JSONObject)view.get(viewname);
                Iterator n = details.keySet().iterator();
                while (n.hasNext()) {
                    String pid = (String) n.next();
                    JSONObject p = (JSONObject)details.get(pid);
                    viewnode.addElement("parameter")
                    .addAttribute("label", (String) p.get("label"))
                    .addAttribute("value", (String) p.get("value"))
                    .addAttribute("unit", (String) p.get("unit"))
                    .addAttribute("type", (String) p.get("datatype"))
                    .addAttribute("status", (String) p.get("status"))
                    .addAttribute("group", (String) p.get("group"))
                    .addAttribute("id", pid);
                }
                
            }
            
            String oId = this.getOriginId();
            if (oId != null) {
                root.addElement("origin-id").addAttribute("id", oId);
            }
            
        } catch (Exception e) {
            System.err.println("ERROR: "+e);
            throw new RuntimeException(e.getMessage());
        }
        
    }
    
    /**
     * Writes the document from the last save as pretty-printed XML, indented by four, into a file
     * resolved inside workdir, then streams that file back as an attachment named filename.
     */
    public void writeSaveFile(HttpServletResponse response, String workdir, String filename) {
        try {
            
            File f = resolveInWorkDir(workdir, filename);
            String filepath = f.getPath();
            
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndentSize(4);
            // FileWriter uses the platform's default charset.
            org.dom4j.io.XMLWriter writer = new org.dom4j.io.XMLWriter( new FileWriter( f ), format );
            writer.write( document );
            
            System.out.println("writes "+f.getAbsolutePath());
            // Closed before the file is read back, so everything written reaches the file that
            // returnFile sends.
            writer.close();
            
            response.setContentType( "application/x-download" );
            response.setHeader( "Content-Disposition", "attachment; filename="+filename );
            
            OutputStream out = response.getOutputStream();
            // The file stays in workdir after being sent; only the response stream is closed here.
            returnFile(filepath, out);
            
            out.close();
            
        } catch (Exception e) {
            System.err.println("ERROR in writeSaveFile: "+e);
            throw new RuntimeException(e.getMessage());
        }
    }
    
    // write saved file onto local disk
    public void writeSaveFile(String workDir, String filename) {
        // Writes the last saved document the same way as the servlet variant, but only to the
        // resolved file in workDir.
        try {
            File f = resolveInWorkDir(workDir, filename);
            
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndentSize(4);
            org.dom4j.io.XMLWriter writer = new org.dom4j.io.XMLWriter( new FileWriter( f ), format );
            writer.write( document );
            
            System.out.println("writes "+f.getAbsolutePath());
            writer.close();
            
        } catch (Exception e) {
            System.err.println("ERROR in writeSaveFile: "+e);
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Canonicalises the directory and the joined path, resolving "..", and accepts the file only
     * when its path begins with the directory path plus a separator. With workDir "/w", "a.xml"
     * gives "/w/a.xml"; "../a.xml" gives "/a.xml" and throws; an empty name resolves to "/w"
     * itself, which lacks the separator, and also throws. The separator also stops a sibling such
     * as "/w2/a.xml" from passing.
     */
    private File resolveInWorkDir(String workDir, String filename) throws IOException {
        File base = new File(workDir + "/").getCanonicalFile();
        File f = new File(workDir + "/" + filename).getCanonicalFile();
        String basePath = base.getPath();
        // A root directory such as "/" already ends with the separator, so none is added.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!f.getPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return f;
    }
    
    /**
     * Copies the file to out in 4096-byte chunks until read returns -1. The input is closed in
     * finally even when a write fails; out is left for the caller to close.
     */
    private void returnFile(String filename, OutputStream out) throws FileNotFoundException, IOException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf,0,bytesRead);
            }
        } 
        finally {
            if (in != null) in.close();
        }
    }
    
    /**
     * Registers a resource and its connection without creating an instance, unlike addResource;
     * instances are then restored with their saved labels through loadIntModInstance.
     */
    public void loadResource(String id, ResourceInfo rinfo, DomeConnection conn) {
        resources.put(id, rinfo);
        domeConns.put(id,conn);
    }
    
    public void loadIntModInstance(String resrcid, String label) {
            DomeConnection conn = (DomeConnection) domeConns.get(resrcid);
            loadIntMod(resrcid, label, conn);
    }
        
    /**
     * Same relation setup as addIntMod but under a given label, without advancing labelindex,
     * rebuilding the interface or building JSON. labelindex must be restored through
     * setLabelindex, or getIntModLabel would hand out a saved label again and intmods.put would
     * overwrite its entry; the interface stays as it was until a rebuild.
     */
    private void loadIntMod(String resrcid, String label, DomeConnection conn) {
        // add DOME Model to integraton
        intmods.put(label, resrcid);
        
        ResourceInfo rinfo = (ResourceInfo) resources.get(resrcid);
        CRemoteRelation crel = CI.addRemoteRelation(rinfo.getCRelationName(), label);
        
        //configure relation
        crel.setServerPort(rinfo.getServerIP());
        crel.setUser(rinfo.getAccessLogin());
        crel.setPassword(rinfo.getAccessPassword());
        crel.setSpace(rinfo.getSpace());
        crel.setInterfacePath(rinfo.getIfacePath());
        crel.configureRemoteRelationUsingRuntimeInterfaceInformation(conn);
    }
    
    
    /**
     * Restores the link counter from a save; the next new link gets this value plus one.
     */
    public void setLinkid(int linkid) {
        this.linkid = linkid;
    }
    
    /**
     * Restores the label counter; the next label handed out is the one at labelindex + 1.
     */
    public void setLabelindex(int labelindex) {
        this.labelindex = labelindex;
    }
    
    /**
     * Same rebuild as refreshDefaultInterface, but also returns simulation-view JSON as [input
     * JSON, output JSON]. Designated driving inputs carry the "(consistent with: ...)" suffix, and
     * designated drivens are left out of the outputs.
     */
    public ArrayList makeDefaultInterface() {
        clearDefaultInterface();
        
        List indep = new ArrayList(CI.getNamingService().queryIndependentParameters());
        List inter = new ArrayList(CI.getNamingService().queryIntermediateParameters());
        List res = new ArrayList(CI.getNamingService().queryResultParameters());
        List indet = new ArrayList(CI.getNamingService().queryIndeterminateParameters());
        List outputs = new ArrayList();
        
        CInterface ciface = CI.getParentInterface();
        
        ArrayList inputjson = new ArrayList();
        // interface inputs for the independent parameters
        for (int i=0;i<indep.size();i++) {
            CParameter p = (CParameter) indep.get(i);
            String label = p.getQualifiedName();
            
            // Only designated driving inputs have a linkedInputs entry; getFullParamName throws if
            // the naming service returns anything but a relation parameter.
            if (linkedInputs.containsKey(getFullParamName(p))) {
                ArrayList drivens = (ArrayList) linkedInputs.get(getFullParamName(p));
                StringBuffer sb = new StringBuffer(" (consistent with: ");
                for (int j=0;j<drivens.size();j++) {
                    sb.append(drivens.get(j));
                    sb.append(j<drivens.size()-1?", ":")");
                }
                label = label+sb.toString();
            }
            
            // Interface names replace the first dot of the qualified name with "_", for example
            // "A.x" becomes "A_x"; runSim applies the same rule to the client's names.
            CInterfaceInputParameter ip = ciface.addInputParameter(p.getQualifiedName().replaceFirst("\\.","_"));
            ip.setDataType(p.getDataType());
            ip.setDefaultValue(p.getDefaultValue());
            ip.setUnit(p.getUnit());
            
            
            StringBuffer sb = new StringBuffer();
            String val = p.getDefaultValue();
            // remove notes from value
            if (val.indexOf("|") > -1) {
                val = val.substring(0, val.indexOf("|"));
            }
            sb.append("{").append('"').append("name").append('"').append(":").append('"').append(label).append('"');
            sb.append(",").append('"').append("defaultValue").append('"').append(":").append('"').append(val).append('"');
            sb.append(",").append('"').append("unit").append('"').append(":").append('"').append(UnitAtom.getUnitDescription(p.getUnit())).append('"');
            sb.append(",").append('"').append("id").append('"').append(":").append('"').append(p.getQualifiedName()).append('"');
            sb.append(",").append('"').append("dataType").append('"').append(":").append('"').append(p.getDataType()).append('"').append("}");
            
            inputjson.add(sb.toString());
        }
        
        // Interface outputs are intermediate, then result, then indeterminate parameters.
        outputs.addAll(inter);
        outputs.addAll(res);
        outputs.addAll(indet);
        
        ArrayList outputjson = new ArrayList();
        for (int i=0;i<outputs.size();i++) {
            CParameter p = (CParameter) outputs.get(i);
            
            if (!desgDrivens.contains(getFullParamName(p))) {
                CInterfaceOutputParameter ip = ciface.addOutputParameter(p.getQualifiedName().replaceFirst("\\.","_"));
                ip.setDataType(p.getDataType());
                ip.setDefaultValue(p.getDefaultValue());
                ip.setUnit(p.getUnit());
                
                StringBuffer sb = new StringBuffer();
                String val = p.getDefaultValue();
                // remove notes from value
                if (val.indexOf("|") > -1) {
                    val = val.substring(0, val.indexOf("|"));
                }
                sb.append("{").append('"').append("name").append('"').append(":").append('"').append(p.getQualifiedName()).append('"');
                sb.append(",").append('"').append("defaultValue").append('"').append(":").append('"').append(val).append('"');
                sb.append(",").append('"').append("unit").append('"').append(":").append('"').append(UnitAtom.getUnitDescription(p.getUnit())).append('"');
                sb.append(",").append('"').append("id").append('"').append(":").append('"').append(p.getQualifiedName()).append('"');
                sb.append(",").append('"').append("dataType").append('"').append(":").append('"').append(p.getDataType()).append('"').append("}");
                outputjson.add(sb.toString());
            } else {
                System.out.println("Skip adding "+ getFullParamName(p)+" because it is consistent with another input "
                +"that is already added to the interface.");
            }
        }
        
        // Runs after every interface parameter is added and before the mappings below, which look
        // those parameters up through CI's naming service.
        ciface.synchronizeInterfaceParametersOfAllImplementations();
        
        // mapping inputs            
        for (int i=0;i<indep.size();i++) {
            // Each independent relation input reads its interface input, for example A.x gets the
            // script "itf.A_x".
            CParameter p = (CParameter) indep.get(i);
            CI.getNamingService().getRelationInputParameter(p.getQualifiedName()).getMapping().setMappingScript("itf."+p.getQualifiedName().replaceFirst("\\.","_"));
        }
        
        // mapping outputs
        for (int i=0;i<outputs.size();i++) {
            // Each interface output other than a designated driven reads its relation parameter,
            // for example "itf.A_y" gets "A.y".
            CParameter p = (CParameter) outputs.get(i);
            
            if (!desgDrivens.contains(getFullParamName(p))) {
                CI.getNamingService().getInterfaceOutputParameter("itf."+p.getQualifiedName().replaceFirst("\\.","_")).getMapping().setMappingScript(p.getQualifiedName());
            }
        }
        
        // Called only after all mappings above are set.
        ciface.setDependenciesFromImplementations();
        
        System.out.println("indep: "+indep);
        System.out.println("inter: "+inter);
        System.out.println("res: "+res);
        System.out.println("indet: "+indet);
        System.out.println("ciface: "+ciface);
        
        ArrayList resp = new ArrayList();
        resp.add(inputjson);
        resp.add(outputjson);
        
        return resp;
    }
    
    /**
     * Clears and rebuilds the default interface: independent parameters become interface inputs
     * mapped into their relations, and all other parameters except designated drivens become
     * interface outputs mapped from them. Returns [independent, others] as CParameter lists, where
     * others still include any designated drivens; callers use them to place parameters in JSON.
     */
    public ArrayList refreshDefaultInterface() {
        clearDefaultInterface();
        
        List indep = new ArrayList(CI.getNamingService().queryIndependentParameters());
        List inter = new ArrayList(CI.getNamingService().queryIntermediateParameters());
        List res = new ArrayList(CI.getNamingService().queryResultParameters());
        List indet = new ArrayList(CI.getNamingService().queryIndeterminateParameters());
        List outputs = new ArrayList();
        
        CInterface ciface = CI.getParentInterface();
        
        // interface inputs for the independent parameters
        for (int i=0;i<indep.size();i++) {
            CParameter p = (CParameter) indep.get(i);
            CInterfaceInputParameter ip = ciface.addInputParameter(p.getQualifiedName().replaceFirst("\\.","_"));
            ip.setDataType(p.getDataType());
            ip.setDefaultValue(p.getDefaultValue());
            ip.setUnit(p.getUnit());
        }
        
        outputs.addAll(inter);
        outputs.addAll(res);
        outputs.addAll(indet);
        for (int i=0;i<outputs.size();i++) {
            CParameter p = (CParameter) outputs.get(i);
            if (!desgDrivens.contains(getFullParamName(p))) {
                CInterfaceOutputParameter ip = ciface.addOutputParameter(p.getQualifiedName().replaceFirst("\\.","_"));
                ip.setDataType(p.getDataType());
                ip.setDefaultValue(p.getDefaultValue());
                ip.setUnit(p.getUnit());
            } else {
                System.out.println("Skip adding "+ getFullParamName(p)+" because it is consistent with another input "
                +"that is already added to the interface.");
            }
        }
        
        ciface.synchronizeInterfaceParametersOfAllImplementations();
        
        // mapping inputs            
        for (int i=0;i<indep.size();i++) {
            CParameter p = (CParameter) indep.get(i);
            CI.getNamingService().getRelationInputParameter(p.getQualifiedName()).getMapping().setMappingScript("itf."+p.getQualifiedName().replaceFirst("\\.","_"));
        }
        
        // mapping outputs
        for (int i=0;i<outputs.size();i++) {
            CParameter p = (CParameter) outputs.get(i);
            if (!desgDrivens.contains(getFullParamName(p))) {
                CI.getNamingService().getInterfaceOutputParameter("itf."+p.getQualifiedName().replaceFirst("\\.","_")).getMapping().setMappingScript(p.getQualifiedName());
            }
        }
        
        ciface.setDependenciesFromImplementations();
        
        ArrayList lists = new ArrayList();
        lists.add(indep);
        lists.add(outputs);
        return lists;
    }
    
    /**
     * Empties the interface and its mappings to relations so each rebuild starts from nothing.
     */
    private void clearDefaultInterface() {
        CI.getNamingService().clearAllMappingsBetweenInterfaceAndRelations();
        CInterface ciface = CI.getParentInterface();
        ciface.removeAllInputParameters();
        ciface.removeAllOutputParameters();
    }
    
    
    /**
     * Converts a value between two units given by description. Real and Integer take one number;
     * Matrix and Vector take a JSON array of rows of numeric strings, so [["1","2"],["3","4"]]
     * between the same unit gives "[1.0 2.0;3.0 4.0]". Results use Double.toString, so a result of
     * 3 reads "3.0". Other types give ""; an unknown description throws.
     */
    public String convert(String newunit, String oldunit, String oldval, String type) {
        String nuname = UnitAtom.getUnitNameFromDescription(newunit);
        String ouname = UnitAtom.getUnitNameFromDescription(oldunit);
        if (nuname != null && ouname != null) {
            Unit nunit = new Unit(nuname);
            Unit ounit = new Unit(ouname);
            
            if (type.equals("Real") || type.equals("Integer")) {
                
                double newval = nunit.convertFrom(Double.parseDouble(oldval), ounit);
                return Double.toString(newval);
                
            } else if (type.equals("Matrix") || type.equals("Vector")) {
                StringBuffer sb = new StringBuffer("[");
                JSONArray arr = (JSONArray)JSONValue.parse(oldval);
                for (int i=0; i<arr.size();i++) {
                    JSONArray row = (JSONArray)arr.get(i);
                    for (int j=0;j<row.size();j++) {
                        String s = (String) row.get(j);
                        double newval = nunit.convertFrom(Double.parseDouble(s), ounit); 
                        sb.append(Double.toString(newval));
                        sb.append(j<row.size()-1?" ":"");
                    }
                    sb.append(i<arr.size()-1?";":"");
                }
                sb.append("]");
                return sb.toString();
            } else {
                return "";
            }
            
        } else {
            throw new RuntimeException("Could not retreive unit from the given description");
        }
    }
    
    /**
     * Applies unit changes from the client, creates the evaluation context on first use, sets the
     * given values and starts evaluation. changedVals is a JSON object from dotted parameter name
     * to an object with optional "unit", "value" and "type".
     */
    public void runSim(String changedVals, String workingdir) {
        this.changes.clear();
        isSimDone = false;
        
        CLog.setDebug(true);
        JSONObject obj = (JSONObject)JSONValue.parse(changedVals);
        
        boolean isInterfaceChanged = false;
        CInterface ciface = CI.getParentInterface();
        Iterator h = obj.keySet().iterator();
        while (h.hasNext()) {
            String pname = (String) h.next();
            JSONObject changes = (JSONObject)obj.get(pname);
            String newunit = (String)changes.get("unit");
            if (newunit != null) {
                System.out.println("setting unit of '"+pname+"' to "+newunit);
                // An input with that interface name is tried first; otherwise the output of that
                // name is changed.
                CInterfaceInputParameter p = ciface.getInputParameter(pname.replaceFirst("\\.","_"));
                if (p != null) {
                    p.setUnit(UnitAtom.getUnitNameFromDescription(newunit));
                } else {
                    ciface.getOutputParameter(pname.replaceFirst("\\.","_")).setUnit(UnitAtom.getUnitNameFromDescription(newunit));
                }
                isInterfaceChanged = true;
            }
        }
        
        if (EC == null) {
            EC = new EvaluationContext(CI);
            // Later calls ignore workingdir, as the context and directory are made only once per
            // session.
            wkdir = new File(workingdir + "/" + sessid);
            wkdir.mkdirs();
            EC.setWorkingDirectory(workingdir + "/" + sessid);
            // The listener receives this context and its changes vector, through which results
            // reach getUpdates.
            EC.addEvaluationListener(new IntegrationEvaluationListener(EC, this.changes, this));
        }
        
        if (isInterfaceChanged) {
            ciface.synchronizeInterfaceParametersOfAllImplementations();
            
            // After a unit change the interface is synchronised and the context refreshed, then
            // values set by earlier runs are replayed before this run's values are set.
            EC.refresh();
            restoreLatestInterfaceParameterValues();
        }
        
        
        Iterator i = obj.keySet().iterator();
        
        Set chgIfaceParams = new HashSet();
        
        // Every key is treated as changed, even one that carried only a unit, and its value is
        // kept for later replays.
        while (i.hasNext()) {
            String pname = (String) i.next();
            JSONObject changes = (JSONObject)obj.get(pname);
            String newval = (String)changes.get("value");
            String type = (String)changes.get("type");
            
            String ifacepname = pname.replaceFirst("\\.","_");
            
            chgIfaceParams.add(ifacepname);
            setInterfaceParameterValue(ifacepname, newval, type);
            latestIfaceParamValues.put(ifacepname, new String[]{newval, type});
        }
        
        System.out.println("Current params: "+EC.getDataObjectMap());
        System.out.println("sending to evaluate: "+(chgIfaceParams.isEmpty()?new HashSet(CI.getParentInterface().getInputParameterNames()):chgIfaceParams));
        // A unit change, or an empty request, evaluates everything; otherwise evaluation starts
        // only from the changed interface inputs. Since every key is added above, the set is empty
        // only for an empty object.
        if (isInterfaceChanged || chgIfaceParams.isEmpty()) {
            EC.evaluate();
        } else {
            EC.evaluate(chgIfaceParams);
        }
        
        System.out.println("################################ Evaluation done ################################");
        System.out.println("wkdir = "+wkdir);
        
    }
    
    
    
    /**
     * The type picks the data object cast; an unknown or null type leaves the value untouched.
     * Integer values are parsed as doubles, so "2" and "2.0" both work; vectors and matrices take
     * the text unchanged.
     */
    private void setInterfaceParameterValue(String ifacepname, String value, String type) {
        CDataObject ifacep = EC.getInterfaceDataObject(ifacepname);
        if ("Real".equals(type)) {
            ((CReal)ifacep).setDoubleValue(Double.parseDouble(value));
        } else if ("Integer".equals(type)) {
            ((CInteger)ifacep).setDoubleValue(Double.parseDouble(value));
        } else if ("Vector".equals(type)) {
            ((CVector) ifacep).setVectorValue(value);
        } else if ("Matrix".equals(type)) {
            ((CMatrix) ifacep).setMatrixValue(value);
        }
    }
    
    private void restoreLatestInterfaceParameterValues() {
        
        // Replays in HashMap order; each entry is the last value and type runSim set for that
        // name.
        Iterator h = latestIfaceParamValues.keySet().iterator();
        while (h.hasNext()) {
            String ifacepname = (String)h.next();
            String[] valntype = (String[]) latestIfaceParamValues.get(ifacepname);
            setInterfaceParameterValue(ifacepname, valntype[0], valntype[1]);
        }
        
    }
    
    /**
     * Synchronized with getUpdates, so a flag set while a poll is running is seen by that poll or
     * the next.
     */
    public synchronized void setSimDone(boolean simDone) {
        this.isSimDone = simDone;
    }
    
    /**
     * Drains the queued changes. done is reported as "true" once per finished run and then reset,
     * so later polls report "false" until the next run ends. Both this and setSimDone hold the
     * context's lock, so a run that ends during a poll is reported by this poll or the next.
     */
    public synchronized JSONObject getUpdates() {
        JSONArray jsonarr = new JSONArray();
        // Removes from the front, so changes are reported in the order they were queued.
        while (!changes.isEmpty()) {
            jsonarr.add(changes.remove(0));
        }
        
        JSONObject resp = new JSONObject();
        resp.put("changes", jsonarr);
        resp.put("done", Boolean.toString(isSimDone) );
        
        if (!jsonarr.isEmpty()) {
            System.out.println("Updates: "+resp);
        }
        
        if (isSimDone) {
            System.out.println("Updates: simulation done!");
            isSimDone = false; 
        }
        
        return resp;
    }
    
    /**
     * Closes the evaluation context and deletes the session's working directory when runSim
     * created them; if runSim never ran, both steps are skipped.
     */
    public void cleanup() {
        if (EC != null) {
            EC.close();
            System.out.println("Evaluation context of session "+sessid+" closed");
        } else {
            System.out.println("Need not to close evaluation context of session "+sessid);
        }
        if (wkdir != null) {
            deleteDir(wkdir);
            System.out.println("Working directory "+wkdir.getAbsolutePath()+" closed");
        } else {
            System.out.println("Need not to delete working directory of session "+sessid);
        }
    }
    
    /**
     * Deletes depth first, a directory's children before the directory itself. The first failure
     * stops the walk and returns false, leaving the rest in place.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    
    /**
     * Renames the session's model to modelName, adds the "-CATALOG.dml" suffix unless present, so
     * "plant" becomes "plant-CATALOG.dml", and serializes the model there. The rename stays on the
     * shared model afterwards. Any save error becomes a DomeError; the final file name is
     * returned.
     */
    public String saveAsCatalogModel(String filename, String modelName) {
        CModel mod = CI.getParentInterface().getParentModel();
        
        mod.setName(modelName);
        if (!filename.endsWith("-CATALOG.dml")) {
            filename = filename + "-CATALOG.dml";
        }
        
        IDContainer idCon = new IDContainer();
        try {
            DomeSerialization.save(mod, idCon, filename);
        } catch (Exception e) {
            throw new DomeError("Could not save the integration to the web server: "+e.getMessage());
        }
        return filename;
    }
    
    public void setTransientId(String id) {
        this.transientId = id;
    }
    
    public String getTransientId() {
        return this.transientId;
    }
    
    /**
     * Runs save and returns the document as compact XML text, unlike the pretty-printed files.
     */
    public String saveToText(boolean useResrcIDOnly, String simv, String curv, String showsimv) {
        save(useResrcIDOnly, simv, curv, showsimv);
        return document.asXML();
    }
    
    
    /**
     * Returns the live document, which the next save clears and rebuilds.
     */
    public Document getXmlDocument() {
        return document;
    }
    
    
    
    public String getOriginId() {
        return originId;
    }
    
    public void setOriginId(String originId) {
        this.originId = originId;
    }
    
    /**
     * Turns a unit's internal name back into its description for error messages.
     */
    private String getUnitLabel(Unit u) {
        return UnitAtom.getUnitDescriptionFromName(u.getName());
    }
    
}
