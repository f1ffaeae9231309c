/*
 * Installs an adapter into an external JBoss. init reads the install folder, the JBoss home and
 * the HTTP port from installer variables. deploy unpacks the unit's war into web/<key>.war below
 * the given folder and records the files in m_InstalledFiles. The context-param helpers read and
 * rewrite a web.xml through InstallerXML, and both use findContextParam and text to locate a param
 * by its trimmed param-name.
 */
package com.branerix.install.jboss;

import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;
import com.branerix.install.webserver.WebserverAdapterAction;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Installs a web application (an adapter) for an existing JBoss (variable JBOSS_U_HOME): copies
 * the unit's payload to &lt;install dir&gt;/&lt;key&gt; and unpacks its &lt;key&gt;.war into
 * web/&lt;key&gt;.war, an exploded deployment. Uninstall removes what was recorded.
 */
public abstract class JBossAdapterAction extends WebserverAdapterAction {

    /**
     * Empty until init fills it from JBOSS_U_HOME.
     */
    protected String m_ExternJBossDir = "";

    /**
     * Must run before deploy, which needs m_iu for the war name.
     */
    public void init() throws Exception {
        m_iu = m_support.getCurrentIU();
        m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
        m_ExternJBossDir = m_support.substitute("JBOSS_U_HOME");
        m_HTTP_PortNo = m_support.substitute("JBOSS_U_HTTP_PORT");
    }

    protected void deploy(String iuDir) throws Exception {
        // fixFileName turns the slashes into the platform separator, so iuDir/web/<key>.war works
        // on every system.
        InstallerUtils.unpackWar(m_support, m_iu, GeneralUtils.fixFileName(iuDir + "/web/" + m_iu.getKey() + ".war"),
                m_InstalledFiles);
    }

    /** The param-value of the context-param paramName in a web.xml, "" when it has none. */
    public static String getContextParam(String webXmlPath, String paramName) throws Exception {
        Element param = findContextParam(new InstallerXML().readDocument(webXmlPath), paramName);
        // A param without a param-value element reads as "", and values come back trimmed.
        return param == null ? "" : text(param, "param-value");
    }

    /** Sets (or adds) the context-param name of a web.xml to value. */
    protected void setContextParam(String webXmlPath, String name, String value) throws Exception {
        InstallerXML xml = new InstallerXML();
        Document doc = xml.readDocument(webXmlPath);
        Element param = findContextParam(doc, name);
        // A missing param is added as the first child of the root with an empty param-value, so
        // the set below serves both cases.
        if (param == null) {
            param = doc.createElement("context-param");
            param.appendChild(doc.createElement("param-name")).setTextContent(name);
            param.appendChild(doc.createElement("param-value"));
            Element root = doc.getDocumentElement();
            root.insertBefore(param, root.getFirstChild());
        }
        // Only the first param-value is set; the whole document is then written back to the same
        // file.
        param.getElementsByTagName("param-value").item(0).setTextContent(value);
        xml.writeXMLtoFile(doc, new File(webXmlPath));
        LogFile.Log(name + " set to " + value + " in " + webXmlPath, 0);
    }

    private static Element findContextParam(Document doc, String name) {
        NodeList list = doc.getElementsByTagName("context-param");
        // Returns the first match in document order; later params of the same name are ignored.
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            if (text(param, "param-name").equals(name)) {
                return param;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        // Searches all descendants, not only direct children, and takes the first.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
