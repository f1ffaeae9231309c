package com.branerix.install.tomcat;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;
import com.branerix.install.webserver.WebserverAdapterAction;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Installs a web application (an adapter) into the installed Tomcat: copies the unit's payload to
 * &lt;install dir&gt;/&lt;key&gt;, unpacks its &lt;key&gt;.war into the web folder, and deploys the context
 * file the subclass writes as conf/Catalina/localhost/&lt;redirection&gt;.xml. Uninstall removes what
 * was recorded.
 */
public abstract class TomcatAdapterAction extends WebserverAdapterAction {

    protected String m_TomcatVersion = "";

    /** Context path, and name of the deployed context file. */
    protected abstract String getRedirection();

    public void init() {
        m_iu = m_support.getCurrentIU();
        m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
        m_TomcatVersion = m_support.substitute("TOMCAT_TOMCATVERSION");
        m_HTTP_PortNo = m_support.substitute("TOMCAT_U_HTTP_PORT");
    }

    protected void deploy(String iuDir) throws Exception {
        InstallerUtils.unpackWar(m_support, m_iu, iuDir + File.separator + "web", m_InstalledFiles);

        String contextFile = getXMLConfigFileContent();
        String deployed = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion
                + "/conf/Catalina/localhost/" + getRedirection() + ".xml");
        GeneralUtils.copyFile(contextFile, deployed, true);
        GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, deployed);
        LogFile.Log("Deployed " + deployed, 0);
    }

    /**
     * The value of a Parameter of the current unit's deployed context file
     * (conf/Catalina/localhost/&lt;name&gt;.xml of the installed Tomcat).
     */
    public static String getContextParam(InstallerSupport support, String paramName) throws Exception {
        String file = GeneralUtils.fixFileName(support.substitute("INSTALLER_USER_INSTALL_DIR") + "/"
                + support.substitute("TOMCAT_TOMCATVERSION") + "/conf/Catalina/localhost/"
                + support.getCurrentIU().getName().toLowerCase() + ".xml");
        NodeList list = new InstallerXML().readDocument(file).getElementsByTagName("Parameter");
        for (int i = 0; i < list.getLength(); i++) {
            Element parameter = (Element) list.item(i);
            if (parameter.getAttribute("name").equals(paramName)) {
                return parameter.getAttribute("value");
            }
        }
        throw new Exception("Parameter " + paramName + " not found in " + file);
    }
}
