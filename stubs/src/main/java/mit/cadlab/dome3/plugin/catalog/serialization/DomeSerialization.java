package mit.cadlab.dome3.plugin.catalog.serialization;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import mit.cadlab.dome3.plugin.catalog.core.CImplementation;
import mit.cadlab.dome3.plugin.catalog.core.CInterface;
import mit.cadlab.dome3.plugin.catalog.core.CInterfaceOutputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CModel;
import mit.cadlab.dome3.plugin.catalog.core.CParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRelation;
import mit.cadlab.dome3.plugin.catalog.core.CRelationInputParameter;
import mit.cadlab.dome3.plugin.catalog.core.CRemoteRelation;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the catalog serialization: writes a catalog model as XML, its interfaces with their
 * parameters, and each implementation's relations with their server details, parameters and
 * mapping scripts.
 */
public class DomeSerialization {

    public static void save(CModel model, IDContainer ids, String filename) throws IOException {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("catalog-model").addAttribute("id", ids.nextId()).addAttribute("name", model.getName());
        List ifaces = model.getInterfaces();
        for (int i = 0; i < ifaces.size(); i++) {
            CInterface iface = (CInterface) ifaces.get(i);
            Element ie = root.addElement("interface").addAttribute("id", ids.nextId()).addAttribute("name", iface.getName());
            List names = iface.getInputParameterNames();
            for (int j = 0; j < names.size(); j++) {
                addParameter(ie, "input", iface.getInputParameter((String) names.get(j)), ids);
            }
            names = iface.getOutputParameterNames();
            for (int j = 0; j < names.size(); j++) {
                addParameter(ie, "output", iface.getOutputParameter((String) names.get(j)), ids);
            }
            List impls = iface.getImplementations();
            for (int j = 0; j < impls.size(); j++) {
                CImplementation impl = (CImplementation) impls.get(j);
                Element me = ie.addElement("implementation").addAttribute("id", ids.nextId()).addAttribute("name", impl.getName());
                List rels = impl.getRelations();
                for (int k = 0; k < rels.size(); k++) {
                    CRelation rel = (CRelation) rels.get(k);
                    Element re = me.addElement("relation").addAttribute("id", ids.nextId())
                        .addAttribute("name", rel.getName()).addAttribute("alias", rel.getRelAlias());
                    if (rel instanceof CRemoteRelation) {
                        CRemoteRelation rr = (CRemoteRelation) rel;
                        re.addAttribute("type", "remote").addAttribute("server", rr.getServerPort()).addAttribute("user", rr.getUser())
                            .addAttribute("space", rr.getSpace()).addAttribute("interface-path", rr.getInterfacePath());
                    } else {
                        re.addAttribute("type", "local");
                    }
                    for (int m = 0; m < rel.getInputParameters().size(); m++) {
                        addParameter(re, "input", (CParameter) rel.getInputParameters().get(m), ids);
                    }
                    for (int m = 0; m < rel.getOutputParameters().size(); m++) {
                        addParameter(re, "output", (CParameter) rel.getOutputParameters().get(m), ids);
                    }
                }
            }
        }
        XMLWriter writer = new XMLWriter(new FileWriter(filename), OutputFormat.createPrettyPrint());
        writer.write(doc);
        writer.close();
    }

    private static void addParameter(Element parent, String kind, CParameter p, IDContainer ids) {
        Element e = parent.addElement(kind).addAttribute("id", ids.nextId()).addAttribute("name", p.getName())
            .addAttribute("type", p.getDataType()).addAttribute("value", p.getDefaultValue()).addAttribute("unit", p.getUnit());
        if (p instanceof CRelationInputParameter) {
            e.addAttribute("mapping", ((CRelationInputParameter) p).getMapping().getMappingScript());
        } else if (p instanceof CInterfaceOutputParameter) {
            e.addAttribute("mapping", ((CInterfaceOutputParameter) p).getMapping().getMappingScript());
        }
    }
}
