package com.branerix.install.utils;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The installable-unit table, read from and written to an XML file of the form
 * &lt;units&gt;&lt;unit Key="..." Name="..." Dir="..." Version="..." Build="..." Type="..."/&gt;&lt;/units&gt;.
 * A relative Dir is taken from the folder of the file.
 */
public class InstallableUnits extends Vector<InstallableUnit> {

    private static final long serialVersionUID = 1L;

    /** The first unit whose property prop has the given value, or null. */
    public InstallableUnit containsValue(String prop, String value) {
        for (InstallableUnit iu : this) {
            if (iu.getProperty(prop).equals(value)) {
                return iu;
            }
        }
        return null;
    }

    /** Property prop of the unit with that Key, or null when there is no such unit. */
    public String getPropertyValueForKeyValue(String keyValue, String prop) {
        InstallableUnit iu = containsValue("Key", keyValue);
        return iu == null ? null : iu.getProperty(prop);
    }

    public static InstallableUnits read(File file) throws Exception {
        InstallableUnits units = new InstallableUnits();
        if (!file.exists()) {
            return units;
        }
        NodeList list = new InstallerXML().readDocument(file.getPath()).getElementsByTagName("unit");
        for (int i = 0; i < list.getLength(); i++) {
            Properties props = new Properties();
            NamedNodeMap attrs = list.item(i).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                props.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            String dir = props.getProperty("Dir");
            if (dir != null && !new File(dir).isAbsolute()) {
                props.setProperty("Dir", new File(file.getAbsoluteFile().getParentFile(), dir).getPath());
            }
            units.add(new InstallableUnit(props));
        }
        return units;
    }

    public void write(File file) throws Exception {
        InstallerXML xml = new InstallerXML();
        Document doc = xml.newDocument("units");
        for (InstallableUnit iu : this) {
            Element unit = doc.createElement("unit");
            for (String name : iu.getProperties().stringPropertyNames()) {
                unit.setAttribute(name, iu.getProperty(name));
            }
            doc.getDocumentElement().appendChild(unit);
        }
        xml.writeXMLtoFile(doc, file);
    }
}
