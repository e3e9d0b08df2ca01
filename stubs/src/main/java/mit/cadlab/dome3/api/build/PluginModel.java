package mit.cadlab.dome3.api.build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import mit.cadlab.dome3.util.Converters;
import mit.cadlab.dome3.util.DomeException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the DOME model API: a plug-in model kept in a .dml file of this stand-in's own XML
 * form (the README shows one): its setup files, its parameters with their values, units, the
 * place where the plug-in reads each (ref) and the parameters each depends on, and its interfaces.
 */
public class PluginModel {
    String type;
    String name = "";
    List parameters = new ArrayList();
    HashMap mappings = new HashMap();
    LinkedHashMap dependencies = new LinkedHashMap();
    LinkedHashMap interfaces = new LinkedHashMap();
    LinkedHashMap setupFiles = new LinkedHashMap();

    public PluginModel(String type) {
        this.type = type;
    }

    /**
     * Opens a .dml file; the flag changes nothing in the stand-in.
     */
    public PluginModel(String dmlPath, boolean flag) {
        Element root;
        try {
            root = new SAXReader().read(new File(dmlPath)).getRootElement();
        } catch (DocumentException e) {
            throw new DomeException("Could not read the model " + dmlPath + ": " + e.getMessage());
        }
        type = root.attributeValue("type");
        name = root.attributeValue("name", "");
        HashMap byName = new HashMap();
        for (Iterator i = root.elementIterator("setup-file"); i.hasNext();) {
            Element e = (Element) i.next();
            FileParameter f = new FileParameter(e.attributeValue("name"));
            f.setPath(e.attributeValue("path"));
            setupFiles.put(f.getName(), f);
        }
        for (Iterator i = root.elementIterator("parameter"); i.hasNext();) {
            Parameter p = readParameter((Element) i.next());
            parameters.add(p);
            byName.put(p.getName(), p);
        }
        for (Iterator i = root.elementIterator("parameter"); i.hasNext();) {
            Element e = (Element) i.next();
            String depends = e.attributeValue("depends", "");
            if (!depends.equals("")) {
                List drivers = new ArrayList();
                String[] names = depends.split(",");
                for (int j = 0; j < names.length; j++) {
                    drivers.add(lookup(byName, names[j].trim()));
                }
                dependencies.put(byName.get(e.attributeValue("name")), drivers);
            }
        }
        for (Iterator i = root.elementIterator("interface"); i.hasNext();) {
            Element e = (Element) i.next();
            Interface iface = new Interface(e.attributeValue("name"));
            for (Iterator j = e.elementIterator(); j.hasNext();) {
                Element ip = (Element) j.next();
                Parameter mp = lookup(byName, ip.attributeValue("parameter"));
                Parameter p = new Parameter(ip.attributeValue("name"), mp.getDataType());
                iface.map.put(p.getName(), mp.getName());
                List side = ip.getName().equals("input") ? iface.inputs
                    : ip.getName().equals("output") ? iface.outputs : iface.indeterminates;
                side.add(p);
            }
            interfaces.put(iface.name, iface);
        }
    }

    private Parameter lookup(HashMap byName, String pname) {
        Parameter p = (Parameter) byName.get(pname);
        if (p == null) {
            throw new DomeException("The model has no parameter '" + pname + "'.");
        }
        return p;
    }

    private Parameter readParameter(Element e) {
        String pname = e.attributeValue("name");
        String ptype = e.attributeValue("type");
        String text = e.attributeValue("value", "");
        Parameter p;
        try {
            if (ptype.equals(DataTypeConstants.REAL)) {
                p = new RealParameter(pname);
                p.value = Double.valueOf(text);
            } else if (ptype.equals(DataTypeConstants.INTEGER)) {
                p = new IntegerParameter(pname);
                p.value = Integer.valueOf(text);
            } else if (ptype.equals(DataTypeConstants.MATRIX)) {
                p = new MatrixParameter(pname);
                p.value = Converters.stringToMatrix(text);
            } else if (ptype.equals(DataTypeConstants.VECTOR)) {
                p = new VectorParameter(pname);
                List rows = Converters.stringToMatrix(text);
                p.value = rows.isEmpty() ? new Vector() : rows.get(0);
            } else if (ptype.equals(DataTypeConstants.BOOLEAN)) {
                p = new BooleanParameter(pname);
                p.value = Boolean.valueOf(text);
            } else if (ptype.equals(DataTypeConstants.FILE)) {
                p = new FileParameter(pname);
                p.value = text;
            } else if (ptype.equals(DataTypeConstants.ENUMERATION)) {
                EnumerationParameter ep = new EnumerationParameter(pname);
                for (Iterator i = e.elementIterator("element"); i.hasNext();) {
                    Element el = (Element) i.next();
                    ep.names.add(el.attributeValue("name"));
                    ep.values.add(el.attributeValue("value"));
                }
                ep.selection = Integer.parseInt(e.attributeValue("selected", "0"));
                p = ep;
            } else {
                throw new DomeException("Unknown data type '" + ptype + "' of parameter " + pname + ".");
            }
        } catch (NumberFormatException ex) {
            throw new DomeException("Invalid value '" + text + "' of parameter " + pname + ".");
        }
        p.unit = e.attributeValue("unit", "1");
        mappings.put(p, e.attributeValue("ref"));
        return p;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes the model as a .dml file, adding the extension when path lacks it.
     */
    public void save(String path) {
        if (!path.endsWith(".dml")) {
            path = path + ".dml";
        }
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("model").addAttribute("type", type).addAttribute("name", name);
        for (Iterator i = setupFiles.values().iterator(); i.hasNext();) {
            FileParameter f = (FileParameter) i.next();
            root.addElement("setup-file").addAttribute("name", f.getName()).addAttribute("path", f.getPath());
        }
        for (int i = 0; i < parameters.size(); i++) {
            Parameter p = (Parameter) parameters.get(i);
            Element e = root.addElement("parameter").addAttribute("name", p.getName())
                .addAttribute("type", p.getDataType()).addAttribute("unit", p.unit)
                .addAttribute("ref", (String) mappings.get(p));
            if (p instanceof EnumerationParameter) {
                EnumerationParameter ep = (EnumerationParameter) p;
                e.addAttribute("selected", Integer.toString(ep.selection));
                for (int j = 0; j < ep.getSize(); j++) {
                    e.addElement("element").addAttribute("name", ep.getElementName(j))
                        .addAttribute("value", String.valueOf(ep.getElementValue(j)));
                }
            } else if (p instanceof MatrixParameter) {
                e.addAttribute("value", Converters.matrixToString(((MatrixParameter) p).getValue()));
            } else if (p instanceof VectorParameter) {
                e.addAttribute("value", Converters.vectorToString(((VectorParameter) p).getValue()));
            } else {
                e.addAttribute("value", String.valueOf(p.value));
            }
            List drivers = (List) dependencies.get(p);
            if (drivers != null) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < drivers.size(); j++) {
                    sb.append(j > 0 ? "," : "").append(((Parameter) drivers.get(j)).getName());
                }
                e.addAttribute("depends", sb.toString());
            }
        }
        for (Iterator i = interfaces.values().iterator(); i.hasNext();) {
            Interface iface = (Interface) i.next();
            Element e = root.addElement("interface").addAttribute("name", iface.name);
            List[] sides = {iface.inputs, iface.outputs, iface.indeterminates};
            String[] kinds = {"input", "output", "indeterminate"};
            for (int k = 0; k < sides.length; k++) {
                for (int j = 0; j < sides[k].size(); j++) {
                    String ipname = ((Parameter) sides[k].get(j)).getName();
                    e.addElement(kinds[k]).addAttribute("name", ipname)
                        .addAttribute("parameter", (String) iface.map.get(ipname));
                }
            }
        }
        try {
            XMLWriter writer = new XMLWriter(new FileWriter(path), OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            throw new DomeException("Could not save the model to " + path + ": " + e.getMessage());
        }
    }

    public List getInterfaceNames() {
        return new ArrayList(interfaces.keySet());
    }

    public Interface getInterface(String name) {
        return (Interface) interfaces.get(name);
    }

    public List getAllParameters() {
        return parameters;
    }

    /**
     * Where the plug-in reads the parameter, such as a spreadsheet cell.
     */
    public String getParameterMapping(Parameter p) {
        return (String) mappings.get(p);
    }

    public List getDependents() {
        return new ArrayList(dependencies.keySet());
    }

    public List getParametersDependency(Parameter p) {
        return (List) dependencies.get(p);
    }

    public List getAllSetupFileNames() {
        return new ArrayList(setupFiles.keySet());
    }

    public FileParameter getSetupFileParameter(String name) {
        return (FileParameter) setupFiles.get(name);
    }
}
