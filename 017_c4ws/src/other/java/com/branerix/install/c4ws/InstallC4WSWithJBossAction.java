/*
 * Installs the C4WS unit into an external JBoss. init derives the web.xml path inside the deployed
 * war. postInstall runs the base class work and the properties update, then writes the
 * configuration directory into that web.xml, and then runs the JBoss add-user tool to create the
 * manager login. Both of these last steps are caught and logged, so neither one fails the
 * installation.
 */
package com.branerix.install.c4ws;

import com.branerix.install.jboss.JBossAdapterAction;
import com.branerix.install.panels.InstallJavaVMPanel;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class InstallC4WSWithJBossAction extends JBossAdapterAction {

	private String contextFileName = "";

	public void init() throws Exception {
		super.init();
		// With destination /opt/inst and key c4ws this gives
		// /opt/inst/c4ws/web/c4ws.war/WEB-INF/web.xml; it reads the fields after super.init() has
		// run.
		contextFileName = m_DestinationDirectory + File.separator + m_iu.getKey() + File.separator + "web" + File.separator + m_iu.getKey() + ".war"
				+ File.separator + "WEB-INF" + File.separator + "web.xml";
	}

	protected String getXMLConfigFileContent() throws Exception {
		String configDir = m_support.substitute(C4WSProperties.U_CONFIG_DIR);
		// Sets the configLocation context parameter in web.xml to the substituted configuration
		// directory; the method returns the file name, not its content.
		setContextParam(contextFileName, "configLocation", configDir);
		return contextFileName;
	}

	protected void postInstall() throws Exception {
		super.postInstall();
		C4WSUtils.updatePropertiesFile(m_support, m_DestinationDirectory, m_iu);

		// The separate try blocks let manager creation run even when the web.xml update fails.
		try {
			getXMLConfigFileContent();
		} catch (Exception e) {
			LogFile.Log("Cannot update config file content. " + e.getMessage(), 20, e.getStackTrace());
		}

		try {
			createManager();
		} catch (Exception e) {
			LogFile.Log("Cannot create user login for role \"Manager\". " + e.getMessage(), 20, e.getStackTrace());
		}
	}

	protected Hashtable<String, String> getIgnoreTable() throws Exception {
		return null;
	}

	/**
	 * preInstall method overriding base class
	 * 
	 * @return void
	 */
	protected void preInstall() throws Exception {
		super.preInstall();
	}

	/**
	 * preUnInstall method overriding base class
	 * 
	 * @return void
	 */
	protected void preUninstall() throws Exception {
		super.preUninstall();
	}

	/**
	 * postUninstall method overriding base class
	 * 
	 * @return void
	 */
	protected void postUninstall() throws Exception {
		super.postUninstall();
		// nothing to do yet
	}

	/**
	 * Error method overriding base class
	 * 
	 * @return String
	 */
	protected String onError() throws Exception {
		// The unit directory is restored from the backup only when rollback is enabled; the error
		// label is returned either way.
		if (m_rollback) {
			InstallerUtils.rollback(m_DestinationDirectory + File.separator + m_iu.getKey(), m_BackupDir, m_InstalledFiles);
		}
		return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey());
	}

	protected String getLoginURL(InstallableUnit iu) {
		return "http://localhost:" + m_HTTP_PortNo + "/" + iu.getName().toLowerCase();
	}

	protected String getSelectedDependency() {
		return "JBoss";
	}

	private void createManager() throws Exception {

		String sTargetFileName = GeneralUtils.fixFileName(m_ExternJBossDir + "/standalone/configuration");
		String userName = m_support.substitute(C4WSProperties.U_USER_NAME);
		String password = m_support.substitute(C4WSProperties.U_PASSWORD);
		Vector<String> JavaVMList = InstallJavaVMPanel.getJavaVMList(m_support);
		String exec = "";
		File fJavaExec = null;
		int kk = 0;
		// Takes the first listed JVM path that exists; if none exists, the loop ends on the last
		// path tried, which the check below rejects.
		for (kk = 0; kk < JavaVMList.size(); kk++) {
			exec = JavaVMList.get(kk);
			fJavaExec = new File(exec);
			if (fJavaExec.exists()) {
				break;
			}
		}

		// Covers both an empty JVM list, where fJavaExec stays null, and a list in which no path
		// exists.
		if (fJavaExec == null || !fJavaExec.exists()) {
			String TEMP = System.getenv("TEMP");
			LogFile.Log("No java of the right version found.",
					20, new Throwable().getStackTrace());
			throw new Exception("No java of the right version found.");
		}

		// The user name and password are passed on the command line as plain arguments, which is
		// why every message uses the masked copy in loggedCmd.
		String addUserCmd = exec + " -Djboss.server.config.user.dir=" + sTargetFileName + " -jar " + GeneralUtils.fixFileName(m_ExternJBossDir + "/jboss-modules.jar")
				+ " -mp " + GeneralUtils.fixFileName(m_ExternJBossDir + "/modules") + " org.jboss.as.domain-add-user -a -s " + userName + " " + password
				+ " ApplicationRealm -g manager";
		// command text for messages, with the password hidden
		String loggedCmd = addUserCmd.replace(" " + password + " ApplicationRealm", " **** ApplicationRealm");

		int iReturnCode = 0;
		// Despite its name, this is the wait limit in milliseconds: 30000 ms, reported as 30
		// seconds in the timeout message.
		long starttime = 30000L;

		List<String> cmdOut = new ArrayList<String>();
		iReturnCode = GeneralUtils.executeCmd(addUserCmd, null, new File(sTargetFileName), true, starttime, cmdOut);

		// -10001: the command did not finish within the wait time
		if (iReturnCode == -10001) {
			String sError = "Waited more than " + (starttime / 1000) + " seconds for command to complete. " + loggedCmd;
			Exception e = new Exception(sError);
			LogFile.Log(sError, 20, e.getStackTrace());
			throw e;
		}
		if (iReturnCode != 0) {
			String sError = "Error executing " + loggedCmd + ". ";
			// The second output line, when there is one, is appended as the error detail.
			if (cmdOut.size() > 1) {
				sError += cmdOut.get(1);
			}
			Exception e = new Exception(sError);
			LogFile.Log(sError, 20, e.getStackTrace());
			throw e;
		}

	}

	@Deprecated
	protected void preRollback() throws Exception {
	}

	@Deprecated
	protected void postRollback() throws Exception {
	}

	protected boolean doBackup() {
		return true;
	}

	protected void addPathToBackupFilter(String file, Vector<String> filter) throws Exception {
	}

}
