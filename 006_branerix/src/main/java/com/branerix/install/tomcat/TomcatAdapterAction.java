package com.branerix.install.tomcat;

import com.branerix.install.InstallerAction;
import com.branerix.install.InstallerSupport;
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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Installs a web application (an adapter) into the installed Tomcat: copies the unit's payload to
 * &lt;install dir&gt;/&lt;key&gt;, unpacks its &lt;key&gt;.war into the web folder, and deploys the context
 * file the subclass writes as conf/Catalina/localhost/&lt;redirection&gt;.xml. Uninstall removes what
 * was recorded.
 */
public abstract class TomcatAdapterAction extends InstallerAction {

    protected InstallableUnit m_iu;
    protected Vector<String> m_InstalledFiles = new Vector<String>();
    protected String m_DestinationDirectory = "";
    protected boolean m_rollback = false;
    protected String m_BackupDir = "";
    protected String m_HTTP_PortNo = "";
    protected String m_TomcatVersion = "";

    /** Key of the web server unit this adapter needs ("Tomcat"). */
    protected abstract String getSelectedDependency();

    /** Writes the context file of the adapter and returns its name. */
    protected abstract String getXMLConfigFileContent() throws Exception;

    /** Context path, and name of the deployed context file. */
    protected abstract String getRedirection();

    protected abstract String getLoginURL(InstallableUnit iu);

    /** Files or folders that uninstall leaves in place, null for none. */
    protected abstract Hashtable<String, String> getIgnoreTable() throws Exception;

    /** Undoes what it can after a failure and returns the message. */
    protected abstract String onError() throws Exception;

    protected void preInstall() throws Exception {
    }

    protected void postInstall() throws Exception {
        LogFile.Log(m_iu.getName() + " installed, log in at " + getLoginURL(m_iu), 0);
    }

    protected void preUninstall() throws Exception {
    }

    protected void postUninstall() throws Exception {
    }

    protected void preRollback() throws Exception {
    }

    protected void postRollback() throws Exception {
    }

    /** Whether an existing installation is copied to a backup first. */
    protected boolean doBackup() {
        return false;
    }

    /** Adds paths below configDirLocation that the backup leaves out. */
    protected void addPathToBackupFilter(String configDirLocation, Vector<String> backupFilter) throws Exception {
    }

    /** Skipped unless the chosen web server is this adapter's dependency. */
    public boolean skip() {
        return !WebserverSelection.GetSelectedWebserver(m_support).equalsIgnoreCase("WEBSERVER_" + getSelectedDependency());
    }

    private void init() {
        m_iu = m_support.getCurrentIU();
        m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
        m_TomcatVersion = m_support.substitute("TOMCAT_TOMCATVERSION");
        m_HTTP_PortNo = m_support.substitute("TOMCAT_U_HTTP_PORT");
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
            InstallerUtils.unpackWar(m_support, m_iu, iuDir + File.separator + "web", m_InstalledFiles);

            String contextFile = getXMLConfigFileContent();
            String deployed = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion
                    + "/conf/Catalina/localhost/" + getRedirection() + ".xml");
            GeneralUtils.copyFile(contextFile, deployed, true);
            GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, deployed);
            LogFile.Log("Deployed " + deployed, 0);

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
