package com.branerix.install.jboss;

import com.branerix.install.InstallerAction;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;
import com.branerix.install.webserver.WebserverSelection;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Installs a web application (an adapter) for an existing JBoss (variable JBOSS_U_HOME): copies
 * the unit's payload to &lt;install dir&gt;/&lt;key&gt; and unpacks its &lt;key&gt;.war into
 * web/&lt;key&gt;.war, an exploded deployment. Uninstall removes what was recorded.
 */
public abstract class JBossAdapterAction extends InstallerAction {

    protected InstallableUnit m_iu;
    protected Vector<String> m_InstalledFiles = new Vector<String>();
    protected String m_DestinationDirectory = "";
    protected boolean m_rollback = false;
    protected String m_BackupDir = "";
    protected String m_HTTP_PortNo = "";
    protected String m_ExternJBossDir = "";

    protected abstract String getSelectedDependency();

    /** Writes the adapter's settings into its web.xml and returns the file name. */
    protected abstract String getXMLConfigFileContent() throws Exception;

    protected abstract String getLoginURL(InstallableUnit iu);

    protected abstract Hashtable<String, String> getIgnoreTable() throws Exception;

    protected abstract String onError() throws Exception;

    protected void preRollback() throws Exception {
    }

    protected void postRollback() throws Exception {
    }

    protected boolean doBackup() {
        return false;
    }

    protected void addPathToBackupFilter(String configDirLocation, Vector<String> backupFilter) throws Exception {
    }

    public boolean skip() {
        return !WebserverSelection.GetSelectedWebserver(m_support).equalsIgnoreCase("WEBSERVER_" + getSelectedDependency());
    }

    public void init() throws Exception {
        m_iu = m_support.getCurrentIU();
        m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
        m_ExternJBossDir = m_support.substitute("JBOSS_U_HOME");
        m_HTTP_PortNo = m_support.substitute("JBOSS_U_HTTP_PORT");
    }

    protected void preInstall() throws Exception {
    }

    protected void postInstall() throws Exception {
        LogFile.Log(m_iu.getName() + " installed, log in at " + getLoginURL(m_iu), 0);
    }

    protected void preUninstall() throws Exception {
    }

    protected void postUninstall() throws Exception {
    }

    public void install() throws Exception {
        init();
        String iuDir = m_DestinationDirectory + File.separator + m_iu.getKey();
        String installedFilesPath = iuDir + File.separator + "InstalledFiles";
        try {
            InstallerUtils.readInstalledFiles(installedFilesPath, m_InstalledFiles);
            preInstall();
            InstallableUnit existing = FindExistingIUs.getExistingIU(m_support, m_iu.getKey());
            if (existing != null && doBackup()) {
                m_BackupDir = m_DestinationDirectory + File.separator + "Backups" + File.separator + m_iu.getKey() + "_"
                        + existing.getVersion();
                Vector<String> filter = new Vector<String>();
                addPathToBackupFilter(iuDir + File.separator + "config", filter);
                InstallerUtils.backup(m_support, iuDir, m_BackupDir, filter);
            }
            m_rollback = true;
            InstallerUtils.copyFilesFromCopyList(m_support, m_iu.getDir(), iuDir, m_InstalledFiles);
            InstallerUtils.unpackWar(m_support, m_iu, GeneralUtils.fixFileName(iuDir + "/web/" + m_iu.getKey() + ".war"),
                    m_InstalledFiles);
            postInstall();
            InstallerUtils.saveInstalledFiles(installedFilesPath, m_InstalledFiles);
            m_rollback = false;
        } catch (Exception e) {
            LogFile.Log(e.getMessage(), 20, e.getStackTrace());
            preRollback();
            String msg = onError();
            postRollback();
            InstallerUtils.abort(m_support, msg + "; " + e.getMessage(), e);
        }
    }

    public void uninstall() throws Exception {
        init();
        String iuDir = m_DestinationDirectory + File.separator + m_iu.getKey();
        String installedFilesPath = iuDir + File.separator + "InstalledFiles";
        try {
            InstallerUtils.readInstalledFiles(installedFilesPath, m_InstalledFiles);
            preUninstall();
            Hashtable<String, String> ignore = getIgnoreTable();
            if (ignore != null) {
                m_InstalledFiles.removeAll(ignore.keySet());
            }
            InstallerUtils.removeInstalledFiles(m_InstalledFiles, m_iu.getKey(), true);
            new File(installedFilesPath).delete();
            if (m_support.substitute("INSTALLER_U_UNINST_ALL").equals("1")) {
                GeneralUtils.removeAllFilesAndFolders(iuDir, false);
            }
            GeneralUtils.removeAllEmptyFolders(iuDir, false);
            postUninstall();
        } catch (Exception e) {
            InstallerUtils.abort(m_support, InstallerUtils.getLabel1(m_support, "E_UNINSTALL", m_iu.getKey()) + "; "
                    + e.getMessage(), e);
        }
    }

    /** The param-value of the context-param paramName in a web.xml, "" when it has none. */
    public static String getContextParam(String webXmlPath, String paramName) throws Exception {
        Element param = findContextParam(new InstallerXML().readDocument(webXmlPath), paramName);
        return param == null ? "" : text(param, "param-value");
    }

    /** Sets (or adds) the context-param name of a web.xml to value. */
    protected void setContextParam(String webXmlPath, String name, String value) throws Exception {
        InstallerXML xml = new InstallerXML();
        Document doc = xml.readDocument(webXmlPath);
        Element param = findContextParam(doc, name);
        if (param == null) {
            param = doc.createElement("context-param");
            param.appendChild(doc.createElement("param-name")).setTextContent(name);
            param.appendChild(doc.createElement("param-value"));
            Element root = doc.getDocumentElement();
            root.insertBefore(param, root.getFirstChild());
        }
        param.getElementsByTagName("param-value").item(0).setTextContent(value);
        xml.writeXMLtoFile(doc, new File(webXmlPath));
        LogFile.Log(name + " set to " + value + " in " + webXmlPath, 0);
    }

    private static Element findContextParam(Document doc, String name) {
        NodeList list = doc.getElementsByTagName("context-param");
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
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
