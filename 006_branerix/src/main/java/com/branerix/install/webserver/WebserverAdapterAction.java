package com.branerix.install.webserver;

import com.branerix.install.InstallerAction;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the Tomcat and JBoss adapters share: an adapter installs a web application for the chosen
 * web server. Install copies the unit's payload to &lt;install dir&gt;/&lt;key&gt; (after a backup of an
 * existing installation when asked), lets the web server's adapter deploy it, and records the
 * installed files; uninstall removes what was recorded.
 */
public abstract class WebserverAdapterAction extends InstallerAction {

    protected InstallableUnit m_iu;
    protected Vector<String> m_InstalledFiles = new Vector<String>();
    protected String m_DestinationDirectory = "";
    protected boolean m_rollback = false;
    protected String m_BackupDir = "";
    protected String m_HTTP_PortNo = "";

    /** Key of the web server unit this adapter needs ("Tomcat", "JBoss"). */
    protected abstract String getSelectedDependency();

    /** Writes the adapter's web server settings and returns the file name. */
    protected abstract String getXMLConfigFileContent() throws Exception;

    protected abstract String getLoginURL(InstallableUnit iu);

    /** Files or folders that uninstall leaves in place, null for none. */
    protected abstract Hashtable<String, String> getIgnoreTable() throws Exception;

    /** Undoes what it can after a failure and returns the message. */
    protected abstract String onError() throws Exception;

    /** Reads the installer variables of the unit and its web server. */
    public abstract void init() throws Exception;

    /** Deploys the copied payload in iuDir into the web server, recording the files it adds. */
    protected abstract void deploy(String iuDir) throws Exception;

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
            deploy(iuDir);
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
}
