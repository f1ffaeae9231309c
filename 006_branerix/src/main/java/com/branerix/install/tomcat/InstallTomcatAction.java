/*
 * Installs, upgrades and uninstalls a Tomcat web server as one installer action, with every path,
 * port and name taken from installer variables through m_support. install() runs init(), looks for
 * an earlier Tomcat unit, stops and removes its service, backs up the old directory, copies and
 * unpacks the new files, and then rewrites the launch scripts, conf/server.xml and
 * conf/tomcat-users.xml using settings carried over from the old installation. uninstall() stops
 * the service and deletes either the whole version directory or only the files listed in
 * InstalledFiles, plus any legacy "_backup" folders and the shortcuts. The steps share state
 * through instance fields, so their order matters. checkPorts fills the port fields and the backup
 * step sets m_BackupDir, and both are read later by the XML and shortcut code, while the static
 * m_InstalledFiles list collects every written file until it is saved.
 */
package com.branerix.install.tomcat;

import at.jta.Key;
import at.jta.RegistryErrorException;
import at.jta.Regor;

import com.branerix.install.InstallerAction;
import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.FindIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;
import com.branerix.install.utils.Unpack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * m_support is not declared here, so it comes from InstallerAction. It must be usable before
 * install() or uninstall() run, because init() reads every path and port through it.
 */
public class InstallTomcatAction extends InstallerAction {

	/**
	 * Compared with m_mainVersion to choose the older role names "tomcat" and "manager" in
	 * tomcat-users.xml instead of "admin-gui" and "manager-gui".
	 */
	private static final int TOMCAT6 = 6;
	/**
	 * handleHttpConnector adds these attribute names to a plain HTTP connector only when the
	 * attribute is missing. The numeric defaults are written verbatim as strings, so existing
	 * values from an upgraded server.xml are kept.
	 */
	private static final String MAX_HTTP_HEADER = "maxHttpHeaderSize";
	private static final String KEEP_ALIVE_TIMEOUT = "keepAliveTimeout";
	private static final int KEEP_ALIVE_TIMEOUT_SIZE = 100000;
	private static final int MAX_HTTP_HEADER_SIZE = 16384;

	/**
	 * addCompressionData writes compression="on" together with useSendfile="false", but only when
	 * compression is absent. A connector that already has a compression setting therefore keeps
	 * its useSendfile value.
	 */
	private static final String COMPRESSION = "compression";
	private static final String COMPRESSIONVALUE = "on";
	private static final String USESENDFILE = "useSendfile";
	private static final String USESENDFILEVALUE = "false";
	private static final String REDIRECTPORT = "redirectPort";
	private static final String PROTOCOL = "protocol";
	private static final String ENABLELOOKUPS = "enableLookups";

	/**
	 * Element name matched both when reading the old server.xml and when walking the children of
	 * the Catalina service in the new one.
	 */
	private static final String CONNECTOR = "Connector";
	private static final String URI_ENCODING = "URIEncoding";

	/**
	 * m_TomcatVersion is the full folder name under the install directory (for example
	 * "apache-tomcat-9.0.50"), and it is also the base name of the zip archive that
	 * unzipTomcatFiles picks.
	 */
	private String m_TomcatZipFile, m_TomcatVersion;
	/**
	 * Stays "" unless install() finds an existing Tomcat unit. Old-version steps at the end of
	 * install() and the backup path depend on it.
	 */
	private String m_OldTomcatVersion = "";
	/**
	 * Major version parsed from m_TomcatVersion in init(), e.g. 9 for "apache-tomcat-9.0.50".
	 */
	private int m_mainVersion = 0;
	/**
	 * m_BackupDir stays "" on a fresh install. addUriEncoding then falls back to UTF-8, and
	 * createTomcatUsersFile copies from a path built on that empty value.
	 */
	private String m_DestinationDirectory = "", m_BackupDir = "";
	/**
	 * Filled from installer variables in init(). On an upgrade, checkPorts replaces them with the
	 * values from the old server.xml, so the new server and the shortcut names keep the old ports.
	 */
	private String m_HTTP_Port = "", m_AJP_Port = "",
			m_ShutDown_Port = "", m_Redirect_Port = "";
	private String m_ShortCutDir = "";
	/**
	 * Set only when init() finds a jre folder with a java executable under the Java home. When it
	 * stays "", updateBatchFiles writes the JRE home into JAVA_HOME lines.
	 */
	private String m_JDK_Home = "";
	private String m_JRE_Home = "";
	private String m_Java_Home = "";
	private String m_ProductKey = "";
	protected String m_iconFile = "";
	protected String m_TomcatService = "";
	protected String m_TomcatDir = "";
	protected String m_OldTomcatDir = "";
	/**
	 * Windows account for the service. retrieveServiceUser and updateServiceUser fill it from the
	 * old installation, and setServiceUser writes it into the new esservice.bat.
	 */
	protected String m_serviceUser = "";
	/**
	 * Static and shared by every instance. It is read from an InstalledFiles list, grows with each
	 * file copied, unpacked or rewritten, and is saved by install(). createBackup replaces it with
	 * an empty Vector when the old directory is deleted, and uninstall sets it to null after
	 * removing the listed files.
	 */
	private static Vector<String> m_InstalledFiles = new Vector<String>();
	/**
	 * First SSL-enabled Connector of the old server.xml, still owned by the old document. When it
	 * is null, addHttpsConnector adds nothing, so the new server.xml gets no HTTPS connector.
	 */
	private Node m_oldServerSSLConnectionNode = null;
	/**
	 * Filled from the service's registry parameters only on a Windows upgrade. Otherwise its
	 * fields stay "", and updateBatchFiles writes empty values after JVMARGS=, JVMMS=, JVMMX= and
	 * JVMSS=.
	 */
	private JavaOptions m_javaOptions = new JavaOptions();

	public boolean skip()
	{
		return false; 
	}
	
	/**
	 * Resolves the install directory, version and ports and the Java locations. For
	 * "apache-tomcat-9.0.50", start points just past the last '-' and end at the next '.', so the
	 * substring "9" gives m_mainVersion 9. A version with no '.' after the last '-' makes end -1,
	 * and substring then throws.
	 */
	private void init() {
		m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
		m_TomcatVersion = m_support.substitute("TOMCAT_TOMCATVERSION");
		int start = m_TomcatVersion.lastIndexOf("-") + 1;
		int end = m_TomcatVersion.indexOf(".", start);
		m_mainVersion = new Integer(m_TomcatVersion.substring(start, end));
		m_TomcatDir = m_DestinationDirectory + File.separator + m_TomcatVersion;

		m_HTTP_Port = m_support.substitute("TOMCAT_U_HTTP_PORT");
		m_ShutDown_Port = m_support.substitute("TOMCAT_U_SHUTDOWN_PORT");
		m_AJP_Port = m_support.substitute("TOMCAT_U_AJP_PORT");
		m_ShortCutDir = m_support.substitute( "INSTALLER_USER_SHORTCUTS");
		m_ProductKey = m_support.substitute("INSTALLER_PRODUCT_KEY");

		m_Java_Home = m_support.substitute("INSTALLER_JAVA_HOME");
		// Java home counts as a JDK when its jre/bin/java(.exe) exists, or when the path contains
		// "Bundled_JRE_" even if that file is absent. In that case the jre subfolder becomes the
		// JRE home; otherwise the JRE home comes from a separate installer variable and m_JDK_Home
		// stays "".
		String jreHome = m_Java_Home + File.separator + "jre";
		String javaExe = jreHome + File.separator + "bin" + File.separator + "java";
		if (GeneralUtils.isWindows()) {
			javaExe = javaExe + ".exe";
		}
		if (new File(javaExe).exists() || javaExe.contains("Bundled_JRE_")) {
			m_JDK_Home = m_Java_Home;
			m_JRE_Home = jreHome;
		} else {
			m_JRE_Home = m_support.substitute("INSTALLER_JRE_HOME");
		}

		// The icon lives inside the unpacked ROOT webapp. createShortcuts uses it, so it only
		// shows once unzipTomcatFiles has run.
		m_iconFile = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion + "/webapps/ROOT/favicon.ico");
	}

	/**
	 * Every exception from the steps below goes to handleException, which aborts the installer
	 * with a message chosen by how far init() got.
	 */
	public void install() throws Exception {
		try {
			LogFile.Log("Init tomcat installation", 0);
			
			init();
			
			LogFile.Log("Java home: " + m_Java_Home, 0);
			
			m_support.setProgressStatusText(InstallerUtils.getLabel( m_support, "L_READ_INSTALLED_FILES"));
			// The list file inside the new version directory. Its contents are read only on a
			// fresh install, but the final list is always saved here.
			String installedFilesPath = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "InstalledFiles";

			// Searches the already installed units for one whose Key is "Tomcat". Without any
			// existing units, tomcatIU stays null and the run counts as a fresh install.
			InstallableUnits existingIUs = FindExistingIUs.getExistingIUs();
			InstallableUnit tomcatIU = null;
			if (existingIUs != null) {
				tomcatIU = existingIUs.containsValue("Key", "Tomcat");
			}
			
			m_support.setProgressStatusText(InstallerUtils.getLabel( m_support, "L_READ_INSTALLED_FILES"));
			if (tomcatIU != null) {
				// Rebuilds the old folder name. Version "9.0" with build "50" splits into 2 parts
				// and gives "apache-tomcat-9.0.50". Version "9.0.50" has 3 parts, so the build is
				// ignored.
				String[] versionStrs = tomcatIU.getVersion().split("\\."); 
				if (versionStrs.length < 3) {
					m_OldTomcatVersion = "apache-tomcat-" + tomcatIU.getVersion() + "." + tomcatIU.getBuild();
				} else {
					m_OldTomcatVersion = "apache-tomcat-" + tomcatIU.getVersion();
				}
				m_OldTomcatDir = m_DestinationDirectory + File.separator + m_OldTomcatVersion;
				// Element 0 is the SERVICE_NAME from the old installTomcatService.bat, or "" when
				// that file is missing, because splitting "" yields a single empty string.
				m_TomcatService = getServiceNames(m_support, m_OldTomcatDir)[0];
				
				InstallerUtils.readInstalledFiles( m_OldTomcatDir + File.separator + "InstalledFiles", m_InstalledFiles);
				// checkPorts throws when the old server.xml has no shutdown or HTTP port, which
				// ends the upgrade before any service is stopped or file changed.
				checkPorts(m_OldTomcatDir + File.separator + "conf" + File.separator + "server.xml");
			}
			else
			{
				// Fresh install or reinstall: the service name comes from the installer variable,
				// and an InstalledFiles list left by an earlier install of the same version is
				// loaded.
				m_TomcatService = m_support.substitute("TOMCAT_SERVICE_NAME");
				InstallerUtils.readInstalledFiles(installedFilesPath, m_InstalledFiles);
			}

			
			// A non-zero count means a previous installation was registered, which triggers the
			// SSL capture and backup below.
			int numFilesRegistered = m_InstalledFiles.size();
			LogFile.Log("Number of existing installed files: " + numFilesRegistered, 0);

			m_support.setProgressStatusText("");

			// The "Dir" property of the Tomcat unit is the source for both the language files and
			// the copy list.
			String copyListPathName = FindIUs.getIUs().getPropertyValueForKeyValue("Tomcat", "Dir");
			InstallerUtils.installLanguage(m_support, copyListPathName, m_TomcatDir);
			m_support.setProgressStatusText(InstallerUtils.getLabel(m_support, "L_STOP_WEBSERVER"));

			// Upgrade: the service user is first read from the old esservice.bat and then replaced
			// by the registry value if one exists. The JVM options are read before
			// removeTomcatService runs on the old version's directory.
			if (tomcatIU != null) {   
				retrieveServiceUser();
				updateServiceUser(m_TomcatService);
				getJvmUserOptions(m_javaOptions, m_TomcatService);
				LogFile.Log("Remove old Tomcat service", 0); 
				removeTomcatService(m_DestinationDirectory, 
									m_OldTomcatVersion, 
									m_TomcatService, 
									"",
									m_support);
			} else if (existingIUs != null && existingIUs.size() > 0){   
				LogFile.Log("Remove Tomcat service", 0); 
				removeTomcatService(m_DestinationDirectory, 
									m_TomcatVersion, 
									m_TomcatService, 
									"",
									m_support);
			}  

			m_support.setProgressStatusText("");

			if (numFilesRegistered != 0)   // old tomcat installation to be updated
			{
				// The old SSL connector is captured before createBackup, which deletes the old
				// directory when its path differs from the new one.
				m_oldServerSSLConnectionNode = getOldSSLConnectionSettings(GeneralUtils.fixFileName(m_DestinationDirectory
						+ File.separator + m_OldTomcatVersion + File.separator + "conf/server.xml"));
				// For example <install dir>/Backups/apache-tomcat-9.0.50_<product
				// version>_<build>. addUriEncoding, createTomcatUsersFile and copyCatalinaConf
				// read from this folder later.
				m_BackupDir = 	m_DestinationDirectory + File.separator
							  + "Backups" + File.separator
							  + m_OldTomcatVersion
							  + "_" + m_support.substitute("INSTALLER_PRODUCT_VERSION_NUMBER")
							  + "_" + m_support.substitute("INSTALLER_PRODUCT_BUILD_NUMBER");
				createBackup();
			}

			// Files from the copy list are added to m_InstalledFiles. The zip archive that the
			// next step reads from m_TomcatDir must arrive with this copy.
			InstallerUtils.copyFilesFromCopyList(m_support, copyListPathName, m_TomcatDir, m_InstalledFiles);

			LogFile.Log("Number of existing installed files: " + numFilesRegistered, 0);

			// Unpacks into the install directory. The archive's top folder is expected to be
			// m_TomcatVersion, as the filter keys assume.
			unzipTomcatFiles();

			// Runs after both copy and unpack, so scripts from either source get the new paths,
			// service names and JVM options.
			updateBatchFiles();
			LogFile.Log("Batch files updated", 0);

			// Rewrites ports and connectors in the new server.xml. Failures in there are only
			// logged, so installation continues with the file as unpacked.
			updateServerXML(GeneralUtils.fixFileName(m_DestinationDirectory 
								+ File.separator + m_TomcatVersion
								+ File.separator + "conf/server.xml"));

			// Overwrites the new tomcat-users.xml with the backed-up one and then merges the
			// installer's users and roles into it.
			createTomcatUsersFile(GeneralUtils.fixFileName(m_DestinationDirectory 
									+ File.separator + m_TomcatVersion
									+ File.separator + "conf/tomcat-users.xml"));

			setServiceUser();
			
			// Saved after all the file-producing steps above, so the uninstall that reads this
			// list removes those files.
			InstallerUtils.saveInstalledFiles(installedFilesPath, m_InstalledFiles);
			
			//Create start menu shortcuts.
			createShortcuts();

			// Properties.txt in the new version directory is updated with values substituted from
			// the TomcatProperties template.
			updatePropertiesFile( m_support, m_DestinationDirectory, m_support.getCurrentIU());

			// Only when the version changes: the per-host Catalina configuration is carried over,
			// a legacy "<old version>_backup" folder is deleted, and the old version's shortcuts
			// are removed.
			if (m_OldTomcatVersion != "" && !m_OldTomcatVersion.equals(m_TomcatVersion)) {
				copyCatalinaConf();

				String oldBackupDir = GeneralUtils.fixFileName(m_DestinationDirectory 
										+ File.separator + m_OldTomcatVersion + "_backup");
				if (new File(oldBackupDir).exists()) {
					String removeOldTomcatBackupStr = InstallerUtils.getLabel( m_support, "L_REMOVE_OLD_TOMCAT_BACKUP");
					m_support.setProgressStatusText(removeOldTomcatBackupStr);
					GeneralUtils.removeAllFilesAndFolders(oldBackupDir, false);
				}

				LogFile.Log("Old shortcut names written to " 
					+ m_BackupDir + File.separator + "UninstallBackup.txt", 0);
				removeShortcuts(m_OldTomcatVersion);

				m_support.setProgressStatusText("");
			}

			LogFile.Log( "Tomcat installed successfully", 0);

		} catch (Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * Returns without error when bin/bootstrap.jar is absent, treating the version directory as
	 * not installed. Any failure aborts the uninstall with the E_UNINSTALL label.
	 */
	public void uninstall() throws Exception {
		try {
			init();
			LogFile.Log("Init tomcat uninstall", 0);

			LogFile.Log("Java home: " + m_Java_Home, 0);
			String installedFilesPath = m_DestinationDirectory + File.separator 
										+ m_TomcatVersion + File.separator + "InstalledFiles";

			if (!new File(m_DestinationDirectory + File.separator + m_TomcatVersion 
					+ File.separator + "bin" + File.separator + "bootstrap.jar").exists()) {
				return;
			}

			// The service name is read back from the installed script. The ports come from the
			// installed server.xml so that removeShortcuts can rebuild names such as "... (on port
			// 8080)".
			m_TomcatService = getServiceNames(m_support, m_TomcatDir)[0];
			checkPorts(GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion + "/conf/server.xml"));

			m_support.setProgressStatusText(InstallerUtils.getLabel( m_support, "L_REMOVE_TOMCAT_SERVICE"));

			removeTomcatService(m_DestinationDirectory, 
								m_TomcatVersion, 
								m_TomcatService, 
								"",
								m_support);

			m_support.setProgressStatusText("");

			String uninstallAllStr = m_support.substitute("INSTALLER_U_UNINST_ALL");
			String tomcatRootDir = m_DestinationDirectory + File.separatorChar + m_TomcatVersion;
			
			// "1" removes the whole version directory. Any other value removes only the files in
			// InstalledFiles, and then the list file itself.
			if (uninstallAllStr.equals("1")) {
				String removingAllStr = InstallerUtils.getLabel(m_support, "M_REMOVING_ALL");
				m_support.setProgressStatusText(removingAllStr);
				GeneralUtils.removeAllFilesAndFolders(GeneralUtils.fixFileName(tomcatRootDir), false);
				m_support.setProgressStatusText("");
			}

			else {
				m_support.setProgressStatusText(InstallerUtils.getLabel(m_support,"L_READ_INSTALLED_FILES"));
				InstallerUtils.readInstalledFiles(installedFilesPath, m_InstalledFiles);
			
				String removingAllStr = InstallerUtils.getLabel(m_support, "M_REMOVING_ALL");
				m_support.setProgressStatusText(removingAllStr);
				InstallerUtils.removeInstalledFiles(m_InstalledFiles, m_ProductKey, true);
				m_InstalledFiles = null;

				File instFiles = new File(installedFilesPath);

				if (instFiles.exists() && !instFiles.delete()) {
					LogFile.Log("Cannot delete " + installedFilesPath, 30);
				}
			}

			// Accepts legacy backup folders such as "apache-tomcat-8.5.11_backup" directly under
			// the install directory, whatever their version. Folders under "Backups" do not match.
			class BackupFilter implements FilenameFilter
			{
				public boolean accept(File dir, String name)
				{
					if (name.startsWith("apache-tomcat-") && name.endsWith("_backup")) {
						return true;
					}
					return false;
				}
			}

			// File.list returns null when the install directory cannot be listed. The loop then
			// throws into the catch below, which aborts.
			String [] filteredList =  (new File(m_DestinationDirectory)).list(new BackupFilter());
			m_support.setProgressStatusText(InstallerUtils.getLabel(m_support, "L_REMOVE_BACKUP"));
			for (int i = 0; i<filteredList.length; i++) {
				GeneralUtils.removeAllFilesAndFolders(
					GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + filteredList[i]), false);
			}
			// Clears folders left empty after selective removal. After a full removal, nothing is
			// left to clear.
			GeneralUtils.removeAllEmptyFolders(m_TomcatDir, false);
			
			m_support.setProgressStatusText("");
			removeShortcuts(m_TomcatVersion);
			
			LogFile.Log( "Tomcat uninstalled successfully", 0);
			
		} catch (Exception ex) {
			String failMsg = InstallerUtils.getLabel1(m_support, "E_UNINSTALL", "Tomcat");
			LogFile.Log(  "Error uninstalling Tomcat", 20);
			InstallerUtils.abort(m_support, failMsg + "; " + ex.getMessage(), ex);
		}
	}

	/**
	 * Public entry for stopping without uninstalling. On Windows it passes the "Stop" action to
	 * the service handler; elsewhere it runs bin/shutdown.sh only if that script exists, and does
	 * nothing otherwise.
	 */
	public static void stopTomcat(String destinationDirectory, String tomcatVersion, 
								  String serviceName, String jdkHome, InstallerSupport support) throws Exception 
	{
		try {
			if (GeneralUtils.isWindows()) {
				stopTomcatWindows(destinationDirectory, tomcatVersion, serviceName, "Stop", support);
			} else {
				String cmd = destinationDirectory + File.separator + tomcatVersion 
								+ File.separator + "bin" + File.separator + "shutdown.sh";

				if (new File(cmd).exists()) {
					LogFile.Log("Stop Tomcat. Command: " + cmd, 0);
					stopTomcat( cmd, true, support);
				} 
			}
		} catch (Exception ex) {
			LogFile.Log( ex.getMessage(), 20);
			throw ex;
		}
	}

	/**
	 * Updates Properties.txt in place, with the same folder as both source and target, using
	 * values built by getProperties.
	 */
	protected static void updatePropertiesFile(InstallerSupport support, String iu_path, InstallableUnit iu)
		throws Exception {
		String propertiesFilename = "Properties.txt";
		String tomcatVersion = support.substitute("TOMCAT_TOMCATVERSION");
		String updatePropertiesFilePath = iu_path + File.separator + tomcatVersion;
		Properties props = getProperties(support);

		if (props != null) {
			InstallerUtils.updatePropertiesFile(propertiesFilename, updatePropertiesFilePath,
					updatePropertiesFilePath, props);
		}
	}

	/**
	 * Copies the TomcatProperties template and passes each value through support.substitute, so
	 * the returned keys stay the same and the values are resolved.
	 */
	private static Properties getProperties(InstallerSupport support) throws Exception {
		Properties propsMap = TomcatProperties.defineUserPropertiesMap();
		Properties props = new Properties();
		Enumeration<Object> ekeys = propsMap.keys();

		while (ekeys.hasMoreElements()) {
			String key = (String) ekeys.nextElement();
			String value = (String) propsMap.get(key);

			props.put(key, support.substitute(value));
		}

		return props;
	}

	/**
	 * Unlike stopTomcat, this passes "uninstallTomcat" to the Windows service handler whatever the
	 * action argument is, and it throws on non-Windows when shutdown.sh is missing. Errors are
	 * logged with a stack trace and rethrown.
	 */
	public static void removeTomcatService(String m_DestinationDirectory, 
										   String m_TomcatVersion, 
										   String m_TomcatService,
										   String action, 
										   InstallerSupport support) throws Exception {
		try {
			if (GeneralUtils.isWindows()) {
				stopTomcatWindows(m_DestinationDirectory, m_TomcatVersion, m_TomcatService, "uninstallTomcat", support);
			} else {
				String cmd = m_DestinationDirectory + File.separator + m_TomcatVersion
								+ File.separator + "bin" + File.separator + "shutdown.sh";
				
				if (!(new File(cmd)).exists()) {
					String errMsg = cmd + " not found.";
					throw new Exception(errMsg);
				}
				
				stopTomcat(cmd, true, support);
			}
		} catch (Exception e) {
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
			throw e;
		}
	}

	/**
	 * Returns the first Connector that has a protocol attribute and an SSLEnabled attribute
	 * containing "true" in any case. It returns null when there is none or the file cannot be
	 * read, and a read error is only logged.
	 */
	private Node getOldSSLConnectionSettings(String serverXMLFilePath) {
		
		InstallerXML ixml = new InstallerXML();
		Document doc;
		Node node = null;

		try {
			doc = ixml.readDocument(serverXMLFilePath);
			doc.getDocumentElement().normalize();

			NodeList connectorNodes = doc.getElementsByTagName(CONNECTOR);
			int i = 0;

			while (i < connectorNodes.getLength()) {
				node = connectorNodes.item(i);
				NamedNodeMap atttrMap = node.getAttributes();
				Node protocolNode = atttrMap.getNamedItem(PROTOCOL);
				Node sslEnableNode = atttrMap.getNamedItem("SSLEnabled");

				if ((null != protocolNode) && (null != sslEnableNode)) {
					if (sslEnableNode.getTextContent().toLowerCase().contains("true")) {
						return node;
					}
				}

				i++;
			}

		} catch (Exception e) {
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
		}

		return null;
	}

	/**
	 * Returns the requested port as text, or "" when nothing matches or the file cannot be read.
	 * Each Server element is searched in turn, and the search stops after the first Server that
	 * yields a match.
	 */
	public static String getPortNumber(String serverXMLFilePath, WebserverPorts whichPort) {
		String portNum = "";
		Node portNode = null;
		InstallerXML ixml = new InstallerXML();
		Document doc;

		try {
			doc = ixml.readDocument(serverXMLFilePath);
			doc.getDocumentElement().normalize();

			NodeList list = doc.getElementsByTagName("Server");
			int i = 0;
			Node node = null;
			boolean found = false;

			while (i < list.getLength()) {
				switch (whichPort) {
				// Shutdown port: the port attribute of a Server element that also carries a
				// shutdown attribute.
				case SHUTDOWN_PORT: {
					node = list.item(i);
					NamedNodeMap shuttDownDetails = node.getAttributes();

					if (null != shuttDownDetails.getNamedItem("shutdown")) {
						portNode = shuttDownDetails.getNamedItem("port");
						found = true;
					}

					break;
				}

				// getElementsByTagName on an Element returns all descendant Connectors. The loop
				// does not stop at a match, so the last non-SSL connector whose lowercased
				// protocol contains "http" wins. Example: port="8080" with protocol="HTTP/1.1" and
				// an SSLEnabled="true" connector on 8443 gives "8080".
				case HTTP_PORT: {
					node = list.item(i);
					NodeList connectors = ((Element)node).getElementsByTagName("Connector");
					int j = 0;

					while (j < connectors.getLength()) {
						node = connectors.item(j);
						NamedNodeMap atttrMap = node.getAttributes();

						Node protocolNode = atttrMap.getNamedItem(PROTOCOL);
						Node sslEnableNode = atttrMap.getNamedItem("SSLEnabled");

						if (null != protocolNode) {
							if ((null == sslEnableNode) || (!sslEnableNode.getTextContent().toLowerCase().contains("true"))) {
								if (protocolNode.getTextContent().toLowerCase().contains("http")) {
									portNode = atttrMap.getNamedItem("port");
									found = true;
								}
							}
						} else if (serverXMLFilePath.contains("5.5.23")) {
							portNode = atttrMap.getNamedItem("port");
							found = true;
						}

						j++;
					}

					break;
				}

				// Same selection as HTTP_PORT, but it returns that connector's redirectPort
				// attribute.
				case REDIRECT_PORT: {
					node = list.item(i);
					NodeList connectors = ((Element)node).getElementsByTagName("Connector");
					int j = 0;

					while (j < connectors.getLength()) {
						node = connectors.item(j);
						NamedNodeMap atttrMap = node.getAttributes();

						Node protocolNode = atttrMap.getNamedItem(PROTOCOL);
						Node sslEnableNode = atttrMap.getNamedItem("SSLEnabled");

						if (null != protocolNode) {
							if ((null == sslEnableNode) || (!sslEnableNode.getTextContent().toLowerCase().contains("true"))) {
								if (protocolNode.getTextContent().toLowerCase().contains("http")) {
									portNode = atttrMap.getNamedItem("redirectPort");
									found = true;
								}
							}
						} else if (serverXMLFilePath.contains("5.5.23")) {
							portNode = atttrMap.getNamedItem("redirectPort");
							found = true;
						}

						j++;
					}

					break;
				}

				// The "AJP" match is case-sensitive, so protocol="AJP/1.3" matches but "ajp/1.3"
				// does not. As with HTTP, the last match in the Server wins.
				case AJP_PORT: {
					node = list.item(i);
					NodeList connectors = ((Element)node).getElementsByTagName("Connector");
					int j = 0;

					while (j < connectors.getLength()) {
						node = connectors.item(j);
						NamedNodeMap atttrMap = node.getAttributes();
						Node protocolNode = atttrMap.getNamedItem(PROTOCOL);

						if ((null != protocolNode)
								&& (protocolNode.getTextContent().contains("AJP"))) {
							portNode = atttrMap.getNamedItem("port");
							found = true;
						}

						j++;
					}
				}
				}

				if (found) {
					break;
				}

				i++;
			}

			if (null != portNode) {
				portNum = portNode.getTextContent();
			}

		} catch (Exception e) {
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
		}

		return portNum;
	}

	/**
	 * Only URI_ENCODING is handled, so any other property name returns "". Unlike getPortNumber,
	 * the first matching connector wins, and a match without the attribute still ends the search
	 * with "".
	 */
	public static String getConnectorProperty(String serverXMLFilePath, String propertyName,
			boolean bAnyConnection) {
		String value = "";

		Node propertyNode = null;
		InstallerXML ixml = new InstallerXML();
		Document doc;

		try {
			doc = ixml.readDocument(serverXMLFilePath);
			doc.getDocumentElement().normalize();

			NodeList list = doc.getElementsByTagName("Server");
			int i = 0;
			Node node = null;
			boolean found = false;

			while (i < list.getLength()) {
				switch (propertyName) {
				case URI_ENCODING: {
					node = list.item(i);
					NodeList connectors = ((Element)node).getElementsByTagName(CONNECTOR);
					int j = 0;

					while (j < connectors.getLength()) {
						node = connectors.item(j);
						NamedNodeMap atttrMap = node.getAttributes();
						Node protocolNode = atttrMap.getNamedItem(PROTOCOL);
						Node sslEnableNode = atttrMap.getNamedItem("SSLEnabled");

						if (null != protocolNode) {
							// if searching for an arbitrary connection or a
							// non-ssl connection break out of this
							if (bAnyConnection) {
								// With bAnyConnection, the first connector that has any protocol
								// is used, including SSL connectors. The break leaves only the
								// connector loop.
								propertyNode = atttrMap.getNamedItem("URIEncoding");
								found = true;
								break;
							} else if (null == sslEnableNode
									|| (!sslEnableNode.getTextContent().toLowerCase().contains("true"))) {
								if ((protocolNode.getTextContent().toLowerCase()).contains("http")) {
									propertyNode = atttrMap.getNamedItem("URIEncoding");
									found = true;
									break;
								}
							}
						}

						j++;
					}
					break;
				}
				}

				if (found) {
					break;
				}

				i++;
			}

			if (null != propertyNode) {
				value = propertyNode.getTextContent();
			}

		} catch (Exception e) {
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
		}

		return value;
	}

	/**
	 * The shutdown and HTTP ports are required and cause a localized E_TOMCAT_PORT failure when
	 * empty. AJP and redirect may be "", and handleConnection and addHttpsConnector then leave
	 * those values unchanged.
	 */
	protected void checkPorts(String serverXMLFilePath) throws Exception 
	{
		m_ShutDown_Port = getPortNumber(serverXMLFilePath, WebserverPorts.SHUTDOWN_PORT);
		if (m_ShutDown_Port.equals("")) {
			String failMsg = InstallerUtils.getLabeln(m_support, "E_TOMCAT_PORT",
					new String[] { "Shutdown", serverXMLFilePath });
			throw new Exception(failMsg);
		}

		m_AJP_Port = getPortNumber(serverXMLFilePath, WebserverPorts.AJP_PORT);
		m_HTTP_Port = getPortNumber(serverXMLFilePath, WebserverPorts.HTTP_PORT);
		if (m_HTTP_Port.equals("")) {
			String failMsg = InstallerUtils.getLabeln(m_support, "E_TOMCAT_PORT",
					new String[] { "HTTP", serverXMLFilePath });
			throw new Exception(failMsg);
		}

		m_Redirect_Port = getPortNumber(serverXMLFilePath, WebserverPorts.REDIRECT_PORT);
	}

	/**
	 * Return service and display name.
	 */
	public static String[] getServiceNames(InstallerSupport support, String destinationDirectory) throws Exception {
		// Example: lines "set SERVICE_NAME=Tomcat9" and "set SERVICE_DISPLAYNAME=Apache Tomcat"
		// give "Tomcat9,Apache Tomcat" and then ["Tomcat9", "Apache Tomcat"]. A missing file gives
		// [""].
		String filePath = destinationDirectory + File.separator + "bin" + File.separator + "installTomcatService.bat";
		String full = "";
		
		if (!(new File(filePath)).exists()) {
			return full.split(",");
		}

		String curLine;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(filePath));
			curLine = reader.readLine();

			while (curLine != null) {
				// A later SERVICE_NAME line replaces everything gathered so far, including an
				// earlier display name. A display name that contains a comma splits into extra
				// elements.
				if (curLine.contains("SERVICE_NAME=")) {
					int start = curLine.indexOf("=") + 1;
					full = curLine.substring(start).trim();
				}
				
				if (curLine.contains("SERVICE_DISPLAYNAME=")) {
					int start = curLine.indexOf("=") + 1;
					full = full + "," + curLine.substring(start).trim();
				}

				curLine = reader.readLine();
			}

			reader.close();
		} catch (IOException ex) {
			LogFile.Log( ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				LogFile.Log( "Cannot close " + filePath, 30);
			}
		}

		return full.split(",");
	}

	private void unzipTomcatFiles() throws Exception
	{
		String copyListPathName = FindIUs.getIUs().getPropertyValueForKeyValue("Tomcat", "Dir");
		LogFile.Log("Tomcat directory: " + copyListPathName, 0);
		
		// The Windows build uses the "-windows-x64.zip" name. The archive is read from
		// m_TomcatDir, where the copy list placed it.
		m_TomcatZipFile = m_TomcatVersion + ".zip";
		if (GeneralUtils.isWindows()) {
			m_TomcatZipFile =  m_TomcatVersion + "-windows-x64.zip";
		}
		
		// Archive entry paths, relative to the install directory, that are handed to extract as
		// its filter table together with the product key.
		Hashtable<String, String> filterList = new Hashtable<String, String>();
		filterList.put(GeneralUtils.fixFileName(m_TomcatVersion + "/LICENSE"), "1");
		filterList.put(GeneralUtils.fixFileName(m_TomcatVersion + "/NOTICE"), "1");
		filterList.put(GeneralUtils.fixFileName(m_TomcatVersion + "/RELEASE-NOTES"), "1");
		filterList.put(GeneralUtils.fixFileName(m_TomcatVersion + "/webapps/ROOT/favicon.ico"), "1");

		m_support.setProgressStatusText(InstallerUtils.getLabel1( m_support, "L_INSTALLING", m_TomcatZipFile));
		String zipFilePathName = m_TomcatDir + File.separator + m_TomcatZipFile;
		LogFile.Log("Extracting " + zipFilePathName + " to " + m_DestinationDirectory, 0);

		Unpack archFile = null;
		try {		
			archFile = new Unpack( m_support, zipFilePathName, m_InstalledFiles);
			archFile.extract( m_support, m_DestinationDirectory, filterList, m_ProductKey);
		} catch (Exception ex) {
			LogFile.Log(  ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		} finally {
			if (archFile != null) {
				archFile.closeArchiveFile();
			}
		}

		// Both archive names are tried on every platform. removeZipFile only logs a name that is
		// not there.
		removeZipFile(m_TomcatDir + File.separator + m_TomcatVersion + ".zip");
		removeZipFile(m_TomcatDir + File.separator +  m_TomcatVersion + "-windows-x64.zip");
		LogFile.Log("Extraction succeeded", 0);
		LogFile.Log(GeneralUtils.endLine(), 0);
	}

	/**
	 * A failed delete is logged and not thrown, so a leftover archive does not stop the
	 * installation.
	 */
	private void removeZipFile(String path) {
		File file = new File(path);
		
		if (file.isFile()) {
			String removeStr = InstallerUtils.getLabel1(m_support, "M_DELETING", path);
			m_support.setProgressStatusText(removeStr);
			if (!file.delete()) {
				LogFile.Log("Zip file cannot be deleted: " + path, 0);
			}
		} else {
			LogFile.Log("Zip file is no file: " + path, 0);
		}
	}

	/**
	 * Writes a helper script into bin, runs it with a 300 s limit, and reports true when the first
	 * output line holds a process id above 0. A non-numeric line makes parseInt throw, which is
	 * logged and rethrown.
	 */
	protected static boolean checkServerRunning(InstallerSupport support, 
							  					String destinationDirectory) throws Exception 
	{
		String fileContent = "";
		List<String> runtimeOutputs = new ArrayList<String>();
		String scriptFilePath = "", scriptFileName = "", scriptCommand = "", scriptPath = "";
		int errorCode = 0;

		try {
			scriptPath = destinationDirectory + File.separator + "bin";
			scriptFileName = "checkrunning.bat";

			if (!GeneralUtils.isWindows()) {
				// The ps pipeline prints the PIDs of processes whose command line contains
				// "<dir>/bin" and "-server". The script is run with ksh.
				scriptFilePath = scriptPath + File.separator + "checkrunning.sh";
				StringBuffer cmdContent = new StringBuffer();
				FileWriter scriptWriter = new FileWriter(scriptFilePath);

				cmdContent.append("#!/bin/sh").append(GeneralUtils.endLine());
				cmdContent.append("ps -ef | grep " + destinationDirectory + "/bin | grep -server | awk '{print $2}'");
				cmdContent.append(GeneralUtils.endLine());

				scriptWriter.write(cmdContent.toString());
				scriptWriter.close();

				LogFile.Log("File created: " + scriptFilePath, 0);

				scriptCommand = "ksh " + scriptFilePath;
			} else {

				StringBuffer cmdContent = new StringBuffer();
				scriptFilePath = scriptPath + File.separator + scriptFileName;
				FileWriter scriptWriter = new FileWriter(scriptFilePath);

				cmdContent.append("@echo off").append(GeneralUtils.endLine());
				cmdContent.append("cd ").append(scriptPath).append(GeneralUtils.endLine());
				// Asks WMIC for java.exe processes whose command line contains "<dir>\bin". In a
				// batch file "%%" becomes a literal "%", which is the LIKE wildcard, and
				// doubleBackslash doubles each path backslash as the WMIC string needs.
				cmdContent.append("WMIC process where (Name = \"java.exe\" AND CommandLine LIKE \"%%"
								+ doubleBackslash(destinationDirectory) + "\\\\bin%%\" ) get ProcessId /VALUE");
				cmdContent.append(GeneralUtils.endLine());

				scriptWriter.write(cmdContent.toString());
				scriptWriter.close();

				LogFile.Log("File created: " + scriptFilePath, 0);

				scriptCommand = "cmd /c " + scriptFileName;

			}
		} catch (Exception e) {
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			throw e;
		}

		try {
			errorCode = GeneralUtils.executeCmd(scriptCommand, null, new File(scriptPath),
					true,  5 * 60 * 1000, runtimeOutputs);

			// -10001: command timed out
			if (errorCode == -10001) {
				String errMsg = "Waited more than 300 seconds for command to complete. "+ scriptCommand;
				Exception ex = new Exception(errMsg);
				LogFile.Log( errMsg, 20, ex.getStackTrace());
				throw ex;
			}

			if (errorCode != 0) {
							
				// A non-zero exit counts as "not running" only when the second collected output
				// entry is empty. Otherwise it is an error.
				if (runtimeOutputs.get(1).isEmpty()) {
					return false;
				} else {
					String errMsg = "Error executing " + scriptCommand;
					Exception ex = new Exception(errMsg);
					LogFile.Log( errMsg, 20, ex.getStackTrace());
					throw ex;
				}
			}
			

			String heading = "0";
			
			// On Windows, the text after "ProcessId=" is the id, e.g. "ProcessId=4312" gives 4312.
			// On other systems, the trimmed first line is used as is.
			if (GeneralUtils.isWindows()) {
				String process = "ProcessId=";
				int start = (runtimeOutputs.get(0)).indexOf(process);
				if (start > 0) {
					int end = start + process.length();
					heading = (runtimeOutputs.get(0)).substring(end).trim();
				}
			} else if (!runtimeOutputs.get(0).isEmpty()) {
				heading = runtimeOutputs.get(0).trim();
			}

			if (Integer.parseInt(heading) > 0) {
				return true;
			}
		} catch (Exception ex) {
			LogFile.Log("Check for running Tomcat failed: " + ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		} 

		return false;
	}

	/**
	 * Does nothing when the version's bin folder is missing. If the service exists, it is handled
	 * with the given action. Otherwise, if Tomcat is still running, a temporary shutdown1.bat is
	 * written that calls shutdownTomcat.bat, and it is deleted in finally whether the call
	 * succeeds or not.
	 */
	private static void stopTomcatWindows(String m_DestinationDirectory, String m_TomcatVersion, String m_TomcatService,
			String action, InstallerSupport support) throws Exception {
		try {
			String binpath = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "bin";

			if (!(new File(binpath)).exists()) {
				return;
			}

			if (GeneralUtils.serviceExists(m_TomcatService, support)) {
				InstallerUtils.handleService(support, binpath, m_TomcatService, action);
			} else if (checkServerRunning(support, m_DestinationDirectory + File.separator + m_TomcatVersion)) {
				binpath = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "bin";

				File shutdownBatch = new File(binpath + File.separator + "shutdownTomcat.bat");
				if (shutdownBatch.exists()) {
					(new File(binpath)).mkdirs();
					String scriptFilePath = binpath + File.separator + "shutdown1.bat";
					FileWriter scriptWriter = new FileWriter(scriptFilePath);
					String cmdContent = "";

					cmdContent = "cd " + binpath + GeneralUtils.endLine();
					cmdContent += "call shutdownTomcat.bat" + GeneralUtils.endLine();

					cmdContent += "exit" + GeneralUtils.endLine();
					scriptWriter.write(cmdContent);
					scriptWriter.close();
					File file = new File(scriptFilePath);

					if (file.exists()) {
						String command = "\"" + scriptFilePath + "\"";
						try {
							stopTomcat(command, true, support);
						} catch (Exception ex) {
							throw ex;
						} finally {
							file.delete();
						}
					}
				}
			} 

		} catch (Exception e) {
			LogFile.Log( e.getMessage(), 20, e.getStackTrace());
			throw e;
		}
	}

	/**
	 * Runs the command with no environment or working directory, waiting up to 5*60*1000 ms, which
	 * is 300 s. A non-zero exit is ignored when <INSTALLER_JAVA_HOME>/jre does not exist, and
	 * thrown otherwise.
	 */
	private static void stopTomcat(String cmd, boolean bWait, InstallerSupport support) throws Exception {

		List<String> runtimeOutputs = new ArrayList<String>();
		int errorCode = 0;

		LogFile.Log( "Stop Tomcat. Command: " + cmd, 0);

		errorCode = GeneralUtils.executeCmd(cmd, null, null, bWait, 5 * 60 * 1000, runtimeOutputs);
		// -10001: command timed out
		if (errorCode == -10001) {
			String errMsg = "Waited more than 300 seconds for command to complete. " + cmd;
			Exception ex = new Exception(errMsg);
			LogFile.Log( errMsg, 20, ex.getStackTrace());
			throw ex;
		}

		if (errorCode != 0) {

			String jdkHome = support.substitute("INSTALLER_JAVA_HOME");
			String jreHome = jdkHome + File.separator + "jre";

			if (!(new File(jreHome)).exists()) {
				return;
			}

			String errMsg = "Error in command " + cmd;
			Exception ex = new Exception(errMsg);
			LogFile.Log( errMsg, 20, ex.getStackTrace());
			throw ex;
		}
	}

	/**
	 * Sets the shutdown port, updates each Connector of the Catalina service and adds an HTTPS
	 * connector taken from the old installation. The file's last-modified time is saved before the
	 * write and restored after it. Any exception is only logged, and then nothing is written.
	 */
	private void updateServerXML(String serverXMLFilePath) throws Exception 
	{
		try {
			File serverXMLFile = new File(serverXMLFilePath);
			long lastModified = serverXMLFile.lastModified();

			InstallerXML ixml = new InstallerXML();
			Document doc = ixml.readDocument(serverXMLFilePath);
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("Server");
			Node node = null;
			String attrName = "";
			String portStr = "";

			for (int i = 0; i < nodeList.getLength(); i++) {
				node = nodeList.item(i);
				NamedNodeMap attrMap = node.getAttributes();

				if (null != attrMap.getNamedItem("shutdown")) {
					attrName = "Shutdown";
					portStr = m_ShutDown_Port;

					// A Server with a shutdown attribute but no port attribute throws here, which
					// skips the whole update.
					attrMap.getNamedItem("port").setTextContent(portStr);
					LogFile.Log( attrName + " portnumber set to " 
							+ portStr + " in " + serverXMLFilePath, 0);
				}
			}

			NodeList serviceList = doc.getElementsByTagName("Service");

			for (int i = 0; i < serviceList.getLength(); i++) 
			{
				node = serviceList.item(i);

				if (node != null) 
				{
					NamedNodeMap attrMap = node.getAttributes();
					// A Service without a name attribute throws here, with the same effect as
					// above.
					String catalinaValue = attrMap.getNamedItem("name").getTextContent();

					if (catalinaValue.equals("Catalina")) 
					{
						boolean sslConnectorFound = false;
						NodeList childNodeList = ((Element) node).getChildNodes();

						int j = 0;
						while (j < childNodeList.getLength()) 
						{
							Node childNode = childNodeList.item(j);

							if (childNode.getNodeType() == Node.ELEMENT_NODE) 
							{
								if (childNode.getNodeName().equals(CONNECTOR)) 
								{
									handleConnection(doc, childNode, serverXMLFilePath);
								}
							} 
							else if (childNode.getNodeType() == Node.COMMENT_NODE) 
							{
								// The new HTTPS connector goes right after the first comment that
								// holds a commented-out NIO SSL connector. If item(j + 1) is null,
								// insertBefore appends at the end.
								if (isSSLNode(childNode.getTextContent())) 
								{
									if (!sslConnectorFound) 
									{
										Node newConNode = addHttpsConnector( serverXMLFilePath, doc, attrMap);

										if (newConNode != null) {
											// childNodeList is live, so the inserted connector is
											// visited next. handleConnection leaves it unchanged
											// because its SSLEnabled attribute is true.
											node.insertBefore(newConNode, childNodeList.item(j + 1));
										}
										sslConnectorFound = true;
									}
								}
							}

							j++;
						}

						// When no such comment exists, the HTTPS connector is appended as the last
						// child of the service.
						if (!sslConnectorFound) 
						{
							Node newConNode = addHttpsConnector( serverXMLFilePath, doc, attrMap);

							if (newConNode != null) {
								node.appendChild(newConNode);
							}
						}
					}
				}
			}

			ixml.writeXMLtoFile(doc, serverXMLFile);
			serverXMLFile.setLastModified(lastModified);
			LogFile.Log( "Webserver ports updated", 0);
		}

		catch (Exception e) {
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
		}
	}

	/**
	 * Matches only comment text that contains both attributes exactly as written, with double
	 * quotes. Single quotes or another protocol class do not match.
	 */
	private boolean isSSLNode(String text) 
	{
		if (text.contains("SSLEnabled=\"true\"") && 
			text.contains("protocol=\"org.apache.coyote.http11.Http11NioProtocol\"")) 
		{
			return true;
		}

		return false;
	}

	/**
	 * Picks the port by connector kind. A non-SSL connector whose lowercased protocol contains
	 * "http" gets the HTTP port and the extra HTTP defaults, "AJP" gets the AJP port, and in
	 * 5.5.23 paths a connector without a protocol gets the HTTP port. SSL and unrecognized
	 * connectors keep their port.
	 */
	private void handleConnection(Document doc, Node childNode, String serverXMLFilePath) {
		boolean httpCon = false;
		NamedNodeMap attrMap = childNode.getAttributes();
		String attrName = "";
		String portStr = "";

		Node protocolNode = attrMap.getNamedItem(PROTOCOL);
		Node sslEnableNode = attrMap.getNamedItem("SSLEnabled");

		if (null != protocolNode) 
		{
			if ((protocolNode.getTextContent().toLowerCase().contains("http")) 
					&& (sslEnableNode == null || !sslEnableNode.getTextContent().toLowerCase().contains("true"))) 
			{
				attrName = "HTTP";
				portStr = m_HTTP_Port;
				httpCon = true;
			}

			if (protocolNode.getTextContent().contains("AJP")) 
			{
				attrName = "AJP";
				portStr = m_AJP_Port;
			}

		} 
		else if (serverXMLFilePath.contains("5.5.23")) 
		{
			attrName = "HTTP";
			portStr = m_HTTP_Port;
		}

		Node portNode = attrMap.getNamedItem("port");
		// Example: protocol="HTTP/1.1", port="8080" and m_HTTP_Port "9090" give port="9090".
		// redirectPort is replaced only when checkPorts found a redirect port.
		if ((null != portNode) && (portStr.isEmpty() != true)) 
		{
			portNode.setTextContent(portStr);
			LogFile.Log(  attrName + " portnumber set to " 
					+ portStr + " in " + serverXMLFilePath, 0);
			Node redirectPortNode = attrMap.getNamedItem(REDIRECTPORT);
			if (null != redirectPortNode && !m_Redirect_Port.isEmpty()) {
				redirectPortNode.setTextContent(m_Redirect_Port);
				LogFile.Log( REDIRECTPORT + " set to " 
						+ m_Redirect_Port + " in " + serverXMLFilePath, 0);
			}
		}

		if (httpCon) 
		{
			handleHttpConnector(serverXMLFilePath, childNode, attrMap);
		}
	}

	/**
	 * Defaults are added only where missing, so values from the old file are kept. URIEncoding, by
	 * contrast, is always overwritten by addUriEncoding.
	 */
	private void handleHttpConnector(String serverXMLFilePath, Node childNode, NamedNodeMap attrMap) {
		if (null == attrMap.getNamedItem(MAX_HTTP_HEADER)) {
			((Element) childNode).setAttribute(MAX_HTTP_HEADER, String.valueOf(MAX_HTTP_HEADER_SIZE));
			LogFile.Log( MAX_HTTP_HEADER + " set to " 
					+ MAX_HTTP_HEADER_SIZE + " in " + serverXMLFilePath, 0);
		}
		if (null == attrMap.getNamedItem(KEEP_ALIVE_TIMEOUT)) {
			((Element) childNode).setAttribute(KEEP_ALIVE_TIMEOUT, String.valueOf(KEEP_ALIVE_TIMEOUT_SIZE));
			LogFile.Log(  KEEP_ALIVE_TIMEOUT + " set to " 
					+ KEEP_ALIVE_TIMEOUT_SIZE + " in " + serverXMLFilePath, 0);
		}
		if (null == attrMap.getNamedItem(ENABLELOOKUPS)) {
			((Element) childNode).setAttribute(ENABLELOOKUPS, "false");
			LogFile.Log( ENABLELOOKUPS + " set to " 
					+ "false" + " in " + serverXMLFilePath, 0);
		}

		addUriEncoding((Element) childNode, serverXMLFilePath);
		addCompressionData(attrMap, childNode);
	}

	/**
	 * Builds the HTTPS connector for the new server.xml from the captured old one, or returns null
	 * when none was captured. Either way the result belongs to doc and gets a URIEncoding.
	 */
	private Node addHttpsConnector(String serverXMLFilePath, Document doc, NamedNodeMap attrMap) 
	{
		NamedNodeMap savedMap;

		Element httpsconNode, hostNode, crtNode;

		if (m_oldServerSSLConnectionNode == null) {
			return null;
		}

		savedMap = m_oldServerSSLConnectionNode.getAttributes();
		Node adoptedNode = null;

		// An old connector with no child nodes holds its SSL settings as attributes. They are
		// moved into the nested SSLHostConfig and Certificate layout built below.
		if (m_oldServerSSLConnectionNode.getFirstChild() == null) 
		{
			List<String> connectorArgumentNames = new ArrayList<String>();
			connectorArgumentNames.add("SSLEnabled");
			connectorArgumentNames.add(COMPRESSION);
			connectorArgumentNames.add(ENABLELOOKUPS);
			connectorArgumentNames.add(KEEP_ALIVE_TIMEOUT);
			connectorArgumentNames.add(MAX_HTTP_HEADER);
			connectorArgumentNames.add("maxThreads");
			connectorArgumentNames.add("port");
			connectorArgumentNames.add("scheme");
			connectorArgumentNames.add("secure");
			connectorArgumentNames.add("useSendfile");

			// Fixed values written to every SSLHostConfig built here. The other two tables map an
			// old attribute name to its new name.
			Hashtable<String, String> oldOTestArgumentNames = new Hashtable<String, String>();
			oldOTestArgumentNames.put("certificateVerification", "false");
			oldOTestArgumentNames.put("honorCipherOrder", "true");
			oldOTestArgumentNames.put("protocols", "TLSv1.2+TLSv1.1");

			Hashtable<String, String> newHostArgumentNames = new Hashtable<String, String>();
			newHostArgumentNames.put("ciphers", "ciphers");
			newHostArgumentNames.put("sslProtocol", "sslProtocol");

			Hashtable<String, String> newCrtArgumentNames = new Hashtable<String, String>();
			newCrtArgumentNames.put("keystoreFile", "certificateKeystoreFile");
			newCrtArgumentNames.put("keystorePass", "certificateKeystorePassword");

			httpsconNode = doc.createElement(CONNECTOR);

			httpsconNode.setAttribute(PROTOCOL, "org.apache.coyote.http11.Http11NioProtocol");
			for (String arg: connectorArgumentNames) {
				Node node = savedMap.getNamedItem(arg);
				
				// The port takes the redirect port when one is known, so it matches the
				// redirectPort that handleConnection wrote into the HTTP connector. Otherwise the
				// old port is copied.
				if (arg.equals("port")) {
					if (!m_Redirect_Port.isEmpty()) {
						httpsconNode.setAttribute(arg, m_Redirect_Port);
					} else {
						if (node != null) {
							httpsconNode.setAttribute(arg, node.getNodeValue());
							LogFile.Log(  "Connector attribute " + arg + " set to "
									+ node.getNodeValue(), 0);
						} else {
							LogFile.Log( "Connector attribute " + arg + " not found.",
									0);
						}
					}
				} else {
					if (node != null) {
						httpsconNode.setAttribute(arg, node.getNodeValue());
						LogFile.Log(  "Connector attribute " + arg + " set to "
								+ node.getNodeValue(), 0);
					}
				}
			}

			hostNode = doc.createElement("SSLHostConfig");
			httpsconNode.appendChild(hostNode);

			for (Map.Entry<String, String> argSet : oldOTestArgumentNames.entrySet()) {
				hostNode.setAttribute(argSet.getKey(), argSet.getValue());
				LogFile.Log( "Host config attribute " + argSet.getKey() 
						+ " added and set to " + argSet.getValue(),
						0);
			}

			for (Map.Entry<String, String> argSet : newHostArgumentNames.entrySet()) {
				Node node = savedMap.getNamedItem(argSet.getKey());
				if (node != null) {
					hostNode.setAttribute(argSet.getValue(), node.getNodeValue());
					LogFile.Log( "Host config attribute " + argSet.getKey()
							+ " set to " + argSet.getValue(), 0);
				} else {
					LogFile.Log(  "Host config attribute " + argSet.getKey()
							+ " not found", 0);
				}
			}

			crtNode = doc.createElement("Certificate");
			hostNode.appendChild(crtNode);

			// keystoreFile becomes certificateKeystoreFile and keystorePass becomes
			// certificateKeystorePassword on the Certificate element. Missing old attributes are
			// only logged.
			for (Map.Entry<String, String> argSet : newCrtArgumentNames.entrySet()) {
				Node node = savedMap.getNamedItem(argSet.getKey());
				if (node != null) {
					crtNode.setAttribute(argSet.getValue(), node.getNodeValue());
					LogFile.Log( "Certificate attribute " + argSet.getValue()
							+ " set to " + savedMap.getNamedItem(argSet.getKey()).getNodeValue(), 0);
				} else {
					LogFile.Log(  "Certificate attribute " + argSet.getKey()
							+ " not found", 0);
				}
			}

		} else 
		{
			// An old connector that already has children is deep-copied into this document with
			// its own port. Only an Http11NioProtocol protocol is switched to Http11Nio2Protocol.
			adoptedNode = doc.adoptNode(m_oldServerSSLConnectionNode.cloneNode(true));
			httpsconNode = (Element) adoptedNode;

			if ((httpsconNode.getAttribute(PROTOCOL)).contains("org.apache.coyote.http11.Http11NioProtocol")) {
				httpsconNode.setAttribute(PROTOCOL, "org.apache.coyote.http11.Http11Nio2Protocol");
			}
		}

		addUriEncoding(httpsconNode, serverXMLFilePath);
		return httpsconNode;
	}

	/**
	 * Takes the URIEncoding of the first non-SSL HTTP connector in the backed-up server.xml. It
	 * uses "UTF-8" when there is no backup, no such connector or no such attribute, so
	 * "ISO-8859-1" in the old file carries over.
	 */
	private void addUriEncoding(Element childNode, String serverXMLFilePath) {
		String val = "";

		if (!m_BackupDir.isEmpty()) {
			val = getConnectorProperty(GeneralUtils.fixFileName(m_BackupDir + "/conf/server.xml"), URI_ENCODING, false);
		}

		if (val == "") {
			val = "UTF-8";
		}

		childNode.setAttribute(URI_ENCODING, val);
		LogFile.Log(  URI_ENCODING + " set to " 
				+ val + " in " + serverXMLFilePath, 0);
	}

	/**
	 * Called only for plain HTTP connectors, through handleHttpConnector.
	 */
	private void addCompressionData(NamedNodeMap attrMap, Node childNode) {
		if (null == attrMap.getNamedItem(COMPRESSION)) {
			((Element) childNode).setAttribute(COMPRESSION, COMPRESSIONVALUE);
			LogFile.Log( COMPRESSION + " set to " + COMPRESSIONVALUE, 0);
			((Element) childNode).setAttribute(USESENDFILE, USESENDFILEVALUE);
			LogFile.Log(  USESENDFILE + " set to " + USESENDFILEVALUE, 0);
		}
	}

	/**
	 * Copies the backed-up file over the new one, then merges into it: roles of the old
	 * "tomcat"/"lntomcat" and "manager"/"lnmanager" users are kept, the plain "tomcat" and
	 * "manager" users are dropped, the needed role elements are ensured, and
	 * "lntomcat"/"lnmanager" are created when missing. The original last-modified time is restored
	 * afterwards.
	 */
	private void createTomcatUsersFile(String tomcatUsersFilePath) throws Exception 
	{
		String tomcatRoles = "", managerRoles = "";
		String oldFile = m_BackupDir + File.separator + "conf" +  File.separator + "tomcat-users.xml";
		GeneralUtils.copyFile( oldFile, tomcatUsersFilePath, true);
		LogFile.Log( "Copied " + oldFile + " to " + tomcatUsersFilePath, 0);

		try {
			String logMessage = "Adding user \"manager\" in ";
			String logTomcatUsername = "lntomcat";
			String logManagerUsername = "lnmanager";
			Node userNode = null;

			logMessage += tomcatUsersFilePath;
			LogFile.Log( logMessage, 0);

			File tomcatUserFile = new File(tomcatUsersFilePath);
			long lastModified = tomcatUserFile.lastModified();

			InstallerXML ixml = new InstallerXML();
			Document doc = ixml.readDocument(tomcatUsersFilePath);

			Element docEl = doc.getDocumentElement();
			NodeList users = doc.getElementsByTagName("user");

			// users is a live NodeList, so removing a node shifts the later ones down, and i--
			// revisits the same index. docEl.removeChild throws when a user is not a direct child
			// of the root.
			for (int i = 0; i < users.getLength(); i++) {
				Node existingUserNode = users.item(i);

				if (existingUserNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				NamedNodeMap atttrMap = existingUserNode.getAttributes();
				Node existingUsername = atttrMap.getNamedItem("username");

				if (null != existingUsername) {
					String userText = existingUsername.getTextContent();
					Node existingRoles = atttrMap.getNamedItem("roles");
					String userRoles = (null == existingRoles) ? "" : existingRoles.getTextContent();
					// When both "tomcat" and "lntomcat" exist, the roles of the later one in the
					// document win. The same holds for the manager pair.
					if (userText.equals("tomcat") || userText.equals(logTomcatUsername)) {
						tomcatRoles = userRoles;

						if (userText.equals("tomcat")) {
							docEl.removeChild(existingUserNode);
							i--;
						}
					}

					if (userText.equals("manager") || userText.equals(logManagerUsername)) {
						managerRoles = userRoles;

						if (userText.equals("manager")) {
							docEl.removeChild(existingUserNode);
							i--;
						}
					}
				}
			}

			// Roles are inserted before the first remaining user so they come before the users.
			// With no users, userNode is null and insertBefore appends.
			if (users.getLength() > 0) {
				userNode = users.item(0);
			}

			NodeList roles = doc.getElementsByTagName("role");
			String tomcatRoleStr = "admin-gui";
			String managerRoleStr = "manager-gui";

			if (m_mainVersion == TOMCAT6) {
				tomcatRoleStr = "tomcat";
				managerRoleStr = "manager";
			}

			if (roles.getLength() == 0) {
				Element roleNode = doc.createElement("role");
				roleNode.setAttribute("rolename", tomcatRoleStr);
				docEl.insertBefore(roleNode, userNode);

				Element roleNode2 = doc.createElement("role");
				roleNode2.setAttribute("rolename", managerRoleStr);
				docEl.insertBefore(roleNode2, userNode);

			} else {
				boolean tomcatRoleFound = false, managerRole = false;

				for (int i = 0; i < roles.getLength(); i++) {
					Node existingRole = roles.item(i);
					NamedNodeMap attrMap = existingRole.getAttributes();
					Node testRole = attrMap.getNamedItem("rolename");

					if (null != testRole) {
						if (testRole.getTextContent().equals(tomcatRoleStr))
							tomcatRoleFound = true;

						if (testRole.getTextContent().equals(managerRoleStr))
							managerRole = true;
					}
				}

				if (!tomcatRoleFound) {
					Element roleNode = doc.createElement("role");
					roleNode.setAttribute("rolename", tomcatRoleStr);
					docEl.insertBefore(roleNode, userNode);
				}

				if (!managerRole) {
					Element roleNode2 = doc.createElement("role");
					roleNode2.setAttribute("rolename", managerRoleStr);
					docEl.insertBefore(roleNode2, userNode);
				}
			}

			// lnmanager counts as present under either the username attribute or the older name
			// attribute.
			boolean foundLnManager = false;

			for (int i = 0; i < users.getLength(); i++) {
				NamedNodeMap attrMap = users.item(i).getAttributes();
				Node usernameNode = attrMap.getNamedItem("username");

				if (usernameNode != null) {
					if (usernameNode.getTextContent().equals(logManagerUsername)) {
						foundLnManager = true;
						break;
					}
				}

				usernameNode = attrMap.getNamedItem("name");

				if (usernameNode != null) {
					if (usernameNode.getTextContent().equals(logManagerUsername)) {
						foundLnManager = true;
						break;
					}
				}
			}

			// Users still using the older name attribute are deleted when no lnmanager exists.
			// Otherwise the attribute is renamed to username.
			for (int i = 0; i < users.getLength(); i++) {
				Node existingUserNode = users.item(i);

				if (existingUserNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				NamedNodeMap atttrMap = existingUserNode.getAttributes();

				Node nameNode = atttrMap.getNamedItem("name");
				if (nameNode != null) {
					if (!foundLnManager) {
						existingUserNode.getParentNode().removeChild(existingUserNode);
						i--;
					} else {
						Element userEl = (Element) existingUserNode;

						userEl.setAttribute("username", nameNode.getTextContent());
						userEl.removeAttribute("name");
					}
				}
			}

			// The collected roles are assigned even when empty, so an lntomcat with no matching
			// old user ends up with roles="".
			for (int i = 0; i < users.getLength(); i++) {
				Node existingUserNode = users.item(i);

				if (existingUserNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				NamedNodeMap atttrMap = existingUserNode.getAttributes();
				Node nameNode = atttrMap.getNamedItem("username");

				if (nameNode != null) {
					String username = nameNode.getTextContent();
					Element userNd = (Element) existingUserNode;

					if (username.equals("lntomcat")) {
						userNd.setAttribute("roles", tomcatRoles);
					}

					if (username.equals("lnmanager")) {
						userNd.setAttribute("roles", managerRoles);
					}
				}
			}

			// New users are added only when no lnmanager was found, with "manager-gui" and
			// "admin-gui" used as fallback roles. For Tomcat 6 the roles are then replaced with
			// fixed values.
			if (!foundLnManager) {
				if (managerRoles.isEmpty()){
					managerRoles = "manager-gui";
				}

				Element newUser1 = doc.createElement("user");

				newUser1.setAttribute("username", "lnmanager");
				newUser1.setAttribute("roles", managerRoles);
				newUser1.setAttribute("password", "CHANGE_ME");
				docEl.appendChild(newUser1);

				if (tomcatRoles.isEmpty()){
					tomcatRoles = "admin-gui";
				}
				
				Element newUser2 = doc.createElement("user");
				newUser2.setAttribute("username", "lntomcat");
				newUser2.setAttribute("roles", tomcatRoles);
				newUser2.setAttribute("password", "CHANGE_ME");
				docEl.appendChild(newUser2);

				if (m_mainVersion == TOMCAT6) {
					newUser1.setAttribute("roles", "manager");
					newUser2.setAttribute("roles", "manager,tomcat");
				}
			}

			ixml.writeXMLtoFile(doc, tomcatUserFile);
			tomcatUserFile.setLastModified(lastModified);

			LogFile.Log(  "User \"manager\" added successfully", 0);

		} catch (Exception ex) {
			LogFile.Log(  ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		}
	}

	/**
	 * Clears a legacy "<old version>_backup" folder and any earlier backup of the same name, then
	 * copies the whole old directory into m_BackupDir.
	 */
	private void createBackup() throws Exception {
		
		File backupDirFil = new File(m_BackupDir);
		
		if (!backupDirFil.exists()) {
			backupDirFil.mkdir();
		}

		String oldBackup = m_DestinationDirectory + File.separator + m_OldTomcatVersion + "_backup";
		if (new File(oldBackup).exists()) {
			String removeBackupStr = InstallerUtils.getLabel( m_support, "L_REMOVE_BACKUP");
			m_support.setProgressStatusText(removeBackupStr);
			LogFile.Log( "Remove old backup in " + oldBackup, 0); 
			GeneralUtils.removeAllFilesAndFolders( oldBackup, false);
		}

		if (new File(m_BackupDir).exists()) {
			String removeBackupStr = InstallerUtils.getLabel( m_support, "L_REMOVE_BACKUP");
			m_support.setProgressStatusText(removeBackupStr);
			LogFile.Log( "Remove old backup in " + m_BackupDir, 0); 
			GeneralUtils.removeAllFilesAndFolders( m_BackupDir, false);
		}
		
		String createBackupStr = InstallerUtils.getLabel( m_support, "L_CREATE_BACKUP");
		m_support.setProgressStatusText(createBackupStr);
		LogFile.Log( "Create backup in " + m_BackupDir, 0);
		InstallerUtils.copyAllFilesAndFolders( m_support, m_OldTomcatDir, 
				m_BackupDir, true);
		// When the old directory differs from the new one, it is deleted. The installed-files
		// list, which named files there, restarts empty.
		if (!m_OldTomcatDir.equals(m_TomcatDir)) {
			GeneralUtils.removeAllFilesAndFolders(m_OldTomcatDir, false);
			m_InstalledFiles = new Vector<String>();
		}
			
		m_support.setProgressStatusText("");
	}

	/**
	 * For each script that exists in bin, the text after the first '=' on key lines is replaced
	 * and the file is rewritten with GeneralUtils.endLine line endings. The first matching key in
	 * this chain wins. Example: "set CATALINA_HOME=C:\old" becomes "set CATALINA_HOME=" plus
	 * m_TomcatDir.
	 */
	private void updateBatchFiles() throws Exception 
	{
		String[] fileNames = { "startupTomcat.bat", "shutdownTomcat.bat", 
								"installTomcatService.bat", "uninstallTomcatService.bat", 
								"startService.bat", "stopService.bat", 
								"setenv.bat", "setenv.sh" };

		for ( String fileName : fileNames )
		{ 
			String filePath = m_TomcatDir + File.separator + "bin" + File.separator + fileName;
			if (!(new File(filePath)).exists()) {
				continue;
			}

			String curLine;
			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader(filePath));
				curLine = reader.readLine();
				String fileContent = ""; 

				while (curLine != null) 
				{
					if (curLine.contains("CATALINA_HOME=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_TomcatDir;
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("JAVA_HOME=")) {
						if (!m_JDK_Home.equals("")) {
							int start = curLine.indexOf("=") + 1;
							fileContent += curLine.substring(0, start);
							fileContent += m_JDK_Home;
							fileContent += GeneralUtils.endLine();
						} else if (fileName.equals("setenv.bat") || fileName.equals("setenv.sh")) {
							fileContent += curLine; 
							fileContent += GeneralUtils.endLine();
						} else {
							// Use JRE_HOME if no JDK was found
							int start = curLine.indexOf("=") + 1;
							fileContent += curLine.substring(0, start);
							fileContent += m_JRE_Home;
							fileContent += GeneralUtils.endLine();
						}
					} else if (curLine.contains("JRE_HOME=")) {
						if (!m_JRE_Home.equals("")) {
							int start = curLine.indexOf("=") + 1;
							fileContent += curLine.substring(0, start);
							fileContent += m_JRE_Home;
							fileContent += GeneralUtils.endLine();
						} else {
							fileContent += curLine;
							fileContent += GeneralUtils.endLine();
						}
					} else if (curLine.contains("SERVICE_NAME=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_support.substitute("TOMCAT_SERVICE_NAME");
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("TOMCATVERSION=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						String tomcatVersion = m_support.substitute("TOMCAT_TOMCATVERSION");
						int start1 = tomcatVersion.lastIndexOf("-") ;
						int end = tomcatVersion.indexOf(".", start1) ;
						tomcatVersion = tomcatVersion.substring(start1 + 1, end);
						fileContent += tomcatVersion;
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("SERVICE_DISPLAYNAME=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_support.substitute("TOMCAT_SERVICE_DISPLAYNAME");
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("SERVICE_DESCRIPTION=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_support.substitute("TOMCAT_SERVICE_DESCRIPTION");
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("JVMARGS=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_javaOptions.jvmUserArgs;
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("JVMMS=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_javaOptions.jvmMs;
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("JVMMX=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_javaOptions.jvmMx;
						fileContent += GeneralUtils.endLine();
					} else if (curLine.contains("JVMSS=")) {
						int start = curLine.indexOf("=") + 1;
						fileContent += curLine.substring(0, start);
						fileContent += m_javaOptions.jvmSs;
						fileContent += GeneralUtils.endLine();
					} else {
						fileContent += curLine;
						fileContent += GeneralUtils.endLine();
					}

					curLine = reader.readLine();
				}
				
				reader.close();
				FileWriter ps = new FileWriter(filePath);
				ps.write(fileContent);
				ps.close();
				
				// Each rewritten script is recorded once, so an uninstall that reads the list
				// removes it.
				GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, filePath);
			} catch (IOException e) {
				LogFile.Log(e.getMessage(), 20, e.getStackTrace());
				throw e;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ex) {
					LogFile.Log( "Cannot close " + filePath, 30);
				}
			}
		}	
	}

	/**
	 * Windows only. The service's Java parameters are read from the Procrun key under WOW6432Node
	 * and copied into jvmUserOptions. A key that cannot be opened leaves the fields unchanged, and
	 * errors are only logged.
	 */
	private void getJvmUserOptions(JavaOptions jvmUserOptions, String serviceName) {

		String[] jvmKeys = new String[] { "Options", "JvmMs", "JvmMx", "JvmSs" };
		String value = "";
		Regor reg = null;
		Key pKey = null;

		if (!GeneralUtils.isWindows()) {
			return;
		}

		try {
			reg = new Regor();
			String keyAdr = "SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\" + serviceName
					+ "\\Parameters\\Java";

			pKey = reg.openKey(Regor.HKEY_LOCAL_MACHINE, keyAdr);
			if (pKey != null) {

				for (String key : jvmKeys) {
					int keyType = reg.getKeyType(pKey, key);
					value = "";
					String dword = "";
					// key types as returned by Regor.getKeyType
					switch (keyType) {
					// The text after the first two characters is parsed as hexadecimal, so a
					// returned "0x400" would give "1024". Other key types leave value as "".
					case 3:
						dword = reg.readDword(pKey, key);
						if (dword != null && dword.length() > 2) {
							Integer result = Integer.valueOf(dword.substring(2), 16);
							value = result.toString();
						}
						break;
					case 1:
						value = Regor.parseValue(reg.readValue(pKey, key));
						break;
					case 4:
						value = Regor.parseHexString(reg.readMulti(pKey, key), true);
						break;
					}

					switch (key) {
					case "Options":
						jvmUserOptions.jvmUserArgs = getUserArgsFromOptions(value);
						break;
					case "JvmMs":
						jvmUserOptions.jvmMs = value;
						break;
					case "JvmMx":
						jvmUserOptions.jvmMx = value;
						break;
					case "JvmSs":
						jvmUserOptions.jvmSs = value;
						break;
					}

				}
				reg.closeKey(pKey);
				pKey = null;
			}
		} catch (Exception ex) {
			LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());
		} finally { 
			try {
				if (pKey != null) {
						reg.closeKey(pKey);
				}
			} catch (RegistryErrorException ex) { 
			} 
		}
	}

	/**
	 * Splits the stored options on "-D" and keeps those that are not one of the fixed Tomcat
	 * paths, each followed by ';'. Example: "-Dcatalina.base=X-Dapp.mode=prod" gives
	 * "-Dapp.mode=prod;". Non -D options stay attached to the piece before them.
	 */
	private String getUserArgsFromOptions(String vStr) {
		String user_dirs[] = vStr.split("-D");
		final String fixedArgs[] = { "-Dcatalina.home","-Dcatalina.base","-Djava.endorsed.dir","-Djava.io.tmpdir","-Djava.util.logging.manager","-Djava.util.logging.config.file" };
		String args = "";
		
		for (String dir : user_dirs) {
			boolean isUser = true;
			if (!dir.isEmpty()) {
				String param = "-D" + dir;
				for (String fixedArg : fixedArgs) {
					if (param.startsWith(fixedArg)) {
						isUser = false;
						break;
					}
				}
				if (isUser) {
					int cnt = param.length() - 1;
					// A trailing NUL left over from the registry string is cut before the ';' is
					// added.
					if (param.charAt(cnt) == '\0') {
						args += (param.substring(0, cnt) + ";");
					} else {
						args += (param + ";");
					}
				}
			} 
		}
		
		return args; 
	}

	/**
	 * Removes the shortcuts for the old version with the current port, then creates "<label> (on
	 * port N)" shortcuts in a per-version folder: one internet shortcut to the manager page and
	 * one .lnk per script. On non-Windows the manager name uses underscores, e.g.
	 * "_(on_port_8080)".
	 */
	private void createShortcuts() 
	{
		removeShortcuts( m_OldTomcatVersion);

		String m_ShortCutPath = GeneralUtils.fixFileName(m_ShortCutDir 
										+ File.separator + m_TomcatVersion);
		String linkFilename_1 = InstallerUtils.getLabel( m_support,"S_TOMCAT_MANAGER")
									+ " (on port " + m_HTTP_Port + ")";

		if (!GeneralUtils.isWindows()) {
			String fixedPath = GeneralUtils.fixFileName(m_ShortCutPath 
									+ File.separator + linkFilename_1);
			File linkFile = new File(fixedPath + ".lnk" );
			
			if (linkFile.exists()) {
				linkFile.delete();
			}
			
			linkFilename_1 = InstallerUtils.getLabel( m_support,"S_TOMCAT_MANAGER")
								+ "_(on_port_" + m_HTTP_Port + ")";
		}

		String m_LinkTarget = "http://localhost:" + m_HTTP_Port + "/manager/html";

		LogFile.Log( "Create shortcut: " + m_ShortCutPath 
				+ " to " + m_LinkTarget, 0);
		
		(new File(m_ShortCutPath)).mkdirs();

		String linkName = InstallerUtils.getLabel( m_support,"S_TOMCAT_MANAGER");
		removeOldStyleShortcut(m_ShortCutPath, linkName, true);

		GeneralUtils.CreateInternetShortcut(m_ShortCutPath + File.separator 
					+ linkFilename_1, m_LinkTarget, m_iconFile);
		
		String binDir = m_DestinationDirectory + File.separator + m_TomcatVersion
					+ File.separator + "bin";

		Hashtable<String, String> shortcutFiles;
		if (GeneralUtils.isWindows()) {
			shortcutFiles = getShortcutFiles();
		} else {
			shortcutFiles = getLinkFiles();
		}

		Enumeration<String> keys = shortcutFiles.keys();
		while(keys.hasMoreElements()) {
			String fileName = keys.nextElement();
			String shortcut = shortcutFiles.get(fileName);

			linkFilename_1 = InstallerUtils.getLabel(m_support, shortcut)
								+ " (on port " + m_HTTP_Port + ")";

			removeOldStyleShortcut(m_ShortCutPath, InstallerUtils.getLabel(m_support, shortcut), false);
			
			String linkTarget = binDir + File.separator + fileName;

			// Deletes a .url of the same name before creating the .lnk.
			GeneralUtils.deleteFile(new File(m_ShortCutPath 
					+ File.separator + linkFilename_1 + ".url"), false);

			String fullShortcutFileName = m_ShortCutPath + File.separator + linkFilename_1 + ".lnk";
			String installationDirectory = m_support.substitute( "INSTALLER_USER_INSTALL_DIR");
			String productKey = m_support.substitute("INSTALLER_PRODUCT_KEY");

			GeneralUtils.CreateShortcut(installationDirectory + File.separator 
					+ "Uninstall_" + productKey + File.separator + "resources",
					fullShortcutFileName, "C", 
					linkTarget, binDir, "1", m_iconFile, null, null, null);
		}
	}

	/**
	 * Deletes an unsuffixed shortcut. With b_url on Windows, "<name>.url" is removed when its URL
	 * contains ":<HTTP port>". Otherwise "<name>.lnk" is removed only when its target starts with
	 * the install directory, so shortcuts pointing elsewhere are kept.
	 */
	private void removeOldStyleShortcut
	(
		String	   fullLinkPath,
		String 	   linkName,
		boolean    b_url 
	) 
	{
		String fullName = GeneralUtils.fixFileName( fullLinkPath + File.separator + linkName);
		File linkFile;

		if (GeneralUtils.isWindows() && b_url) {
			linkFile = new File(fullName + ".url");
			if (GeneralUtils.getURLFromInternetShortcut(linkFile).contains(":" + m_HTTP_Port)) {
				linkFile.delete();
			}
		}
		else {
			String targetDir = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
			
			linkFile = new File(fullName + ".lnk");
			if (GeneralUtils.getTargetDirFromShortcut(linkFile).startsWith(targetDir)) {
				linkFile.delete();
			}

		}
	}

	/**
	 * Maps each Windows script in bin to its shortcut label. Hashtable order is unspecified, so
	 * shortcuts are made and removed in no fixed order.
	 */
	private Hashtable<String, String> getShortcutFiles() {
		Hashtable<String, String> shortcutFiles = new Hashtable<>();

		shortcutFiles.put("installTomcatService.bat", InstallerUtils.getLabel(m_support, "S_INSTALL_SERVICE"));
		shortcutFiles.put("uninstallTomcatService.bat", InstallerUtils.getLabel(m_support, "S_UNINSTALL_SERVICE"));
		shortcutFiles.put("startService.bat", InstallerUtils.getLabel(m_support, "S_START_SERVICE"));
		shortcutFiles.put("stopService.bat", InstallerUtils.getLabel(m_support, "S_STOP_SERVICE"));
		shortcutFiles.put("startupTomcat.bat", InstallerUtils.getLabel(m_support, "S_STARTUP_TOMCAT"));
		shortcutFiles.put("shutdownTomcat.bat", InstallerUtils.getLabel(m_support, "S_SHUTDOWN_TOMCAT"));

		return shortcutFiles;
	}
	
	private Hashtable<String, String> getLinkFiles() {
		Hashtable<String, String> shortcutFiles = new Hashtable<>();

		shortcutFiles.put("startup.sh", InstallerUtils.getLabel(m_support, "S_STARTUP"));
		shortcutFiles.put("shutdown.sh", InstallerUtils.getLabel(m_support, "S_SHUTDOWN"));

		return shortcutFiles;
	}
	
	/**
	 * Returns false when any shortcut or the folder cannot be removed, but still tries every one.
	 * The names depend on m_HTTP_Port, so this only finds shortcuts created with the same port.
	 */
	private boolean removeShortcuts(String tomcatVersion) 
	{
		String m_ShortCutPath = m_ShortCutDir + File.separator + tomcatVersion;
		boolean result = true;
		Hashtable<String, String> shortcutFiles;
		if (GeneralUtils.isWindows()) {
			shortcutFiles = getShortcutFiles();
		} else {
			shortcutFiles = getLinkFiles();
		}

		Enumeration<String> keys = shortcutFiles.keys();
		while(keys.hasMoreElements()) {
			String fileName = keys.nextElement();
			String shortcut = shortcutFiles.get(fileName);
			removeOldStyleShortcut(m_ShortCutPath, shortcut, false);
			
			String fileNameSpec = m_ShortCutPath + File.separator + shortcut + " (on port " + m_HTTP_Port + ")";
			String linkFileFullName = fileNameSpec + ".lnk";
			
			LogFile.Log(  "Remove shortcut: " + linkFileFullName, 0);
			
			File linkFileFullNameFil = new File(linkFileFullName);
			if (linkFileFullNameFil.exists() && !GeneralUtils.deleteFile(linkFileFullNameFil, false)) {
				LogFile.Log(  "Cannot delete " + linkFileFullName, 30);
				result = false;
			}
		}

		String linkName = InstallerUtils.getLabel( m_support,"S_TOMCAT_MANAGER");
		removeOldStyleShortcut(m_ShortCutPath, linkName, true);
		String fileNameSpec = m_ShortCutPath + File.separator + linkName
				+ (GeneralUtils.isWindows() ? " (on port " + m_HTTP_Port + ")" : "_(on_port_" + m_HTTP_Port + ")");
		String fileName = fileNameSpec;
		if (GeneralUtils.isWindows()) {
			fileName += ".url";
		} else {
			fileName += ".lnk";
		}

		File f = new File(fileName);
		LogFile.Log(  "Remove shortcut: " + fileName, 0);
		if (f.exists() && !GeneralUtils.deleteFile(f, false)) {
			LogFile.Log(  "Cannot delete " + fileName, 30);
			result = false;
		}

		if (!GeneralUtils.removeAllEmptyFolders(m_ShortCutPath, false)) {
			result = false;
		}

		return result;
	}

	/**
	 * Windows only. Reads the ObjectName of the service from the registry into m_serviceUser.
	 * Because it runs after retrieveServiceUser, this value replaces one taken from esservice.bat.
	 * A missing key or value is only logged.
	 */
	protected void updateServiceUser(String serviceName) {

		if (!GeneralUtils.isWindows()) {
			return;
		}

		Regor reg = null;
		Key pKey = null;

		try {
			reg = new Regor();
			String keyAdr = "SYSTEM\\CurrentControlSet\\services\\" + serviceName;

			pKey = reg.openKey(Regor.HKEY_LOCAL_MACHINE, keyAdr);
			if (pKey != null) {

				byte[] objectName = reg.readValue(pKey, "ObjectName");
				if (objectName != null && objectName.length != 0) {
					m_serviceUser = Regor.parseValue(objectName);
				} else {
					LogFile.Log(  "Object name not found in " + keyAdr + " in registry",
							30);
				}
				reg.closeKey(pKey);
				pKey = null;
			} else {
				LogFile.Log( "Service name " + keyAdr + " not found in registry", 30);
			}
		} catch (Exception ex) {
			LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());
		} finally {
			try {
				if (pKey != null) {
					reg.closeKey(pKey);
				}
			} catch (RegistryErrorException ex) {
			}
		}
	}

	/**
	 * Windows only. Every line of the new esservice.bat containing "--ServiceUser" is replaced,
	 * ending in the batch continuation caret, e.g. \t--ServiceUser "NT Authority\LocalService" ^.
	 * When that default is used, no user was found earlier. Without the file, nothing changes.
	 */
	protected void setServiceUser() throws Exception {

		String scriptFilePath = "";
		BufferedReader reader = null;
		
		if (!GeneralUtils.isWindows()) {
			return;
		}

		if (m_serviceUser.isEmpty()) {
			m_serviceUser = "NT Authority\\LocalService";
		}

		scriptFilePath = m_TomcatDir + "\\bin\\esservice.bat";

		try {
			if ((new File(scriptFilePath)).exists()) 
			{
				String curLine = "";
				StringBuffer newFileContent = new StringBuffer();
				reader = new BufferedReader(new FileReader(scriptFilePath));
				curLine = reader.readLine();
				
				while (curLine != null) {
					if (curLine.contains("--ServiceUser")) {
						curLine = "\t--ServiceUser " + "\"" + m_serviceUser + "\" ^";
					}

					newFileContent.append(curLine + GeneralUtils.endLine());
					curLine = reader.readLine();
				}
				
				reader.close();
				GeneralUtils.writeFile(scriptFilePath, newFileContent.toString());
			}
		} catch (IOException ex) {
			LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				LogFile.Log( ex.getMessage(), 30);
				throw ex;
			}
		}
	}

	/**
	 * Windows only, and skipped once a user is known. It reads the first "--ServiceUser" line of
	 * the old esservice.bat and takes the text between its first two double quotes. An unquoted
	 * value, or a quote at column 0, leaves m_serviceUser empty.
	 */
	protected void retrieveServiceUser() throws Exception 
	{
		String scriptFilePath = "";
		BufferedReader reader = null;
		
		if (!GeneralUtils.isWindows() || !m_serviceUser.isEmpty()) {
			return;
		}

		scriptFilePath = m_OldTomcatDir + "\\bin\\esservice.bat";
		try {
			if ((new File(scriptFilePath)).exists()) {
				reader = new BufferedReader(new FileReader(scriptFilePath));
				String curLine = reader.readLine();
				
				while (curLine != null) {
					if (curLine.contains("--ServiceUser")) {
						int start = curLine.indexOf("\"");
						if (start > 0) {
							int end = curLine.indexOf("\"", start + 1);
							if (end > 0) {
								m_serviceUser = curLine.substring(start + 1, end);
							}
						}
						
						
						reader.close();
						return;
					}

					curLine = reader.readLine();
				}
				reader.close();
			}
		} catch (IOException ex) {
			LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());
			throw ex;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				LogFile.Log( e.getMessage(), 30);
				throw e;
			}
		}
	}

	/**
	 * Doubles every backslash, e.g. "C:\Tomcat" becomes "C:\\Tomcat", for the WMIC where clause
	 * written by checkServerRunning.
	 */
	private static String doubleBackslash(String s) {
		StringBuffer ret = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char ch = s.charAt(x);
			if (ch == '\\')
				ret.append('\\');
			ret.append(ch);
		}
		return ret.toString();
	}

	/**
	 * The message depends on how far init() got: no support object, no destination, no version, or
	 * else the E_TOMCAT_INSTALL_ERROR label. The exception text is appended before aborting.
	 */
	private void handleException(Exception e) throws Exception {
		String failMsg = "";
		LogFile.Log( e.getMessage(), 10);

		if (m_support == null) {
			failMsg = "Support instance is null";
			LogFile.Log( failMsg, 10);
		} else if (m_DestinationDirectory == null || m_DestinationDirectory.equals("")) {
			failMsg = "Destination directorty not set";
			LogFile.Log( failMsg, 10);
		} else if (m_TomcatVersion == null || m_TomcatVersion.equals("")) {
			failMsg = "Tomcat version not set";
			LogFile.Log( failMsg, 10);
		} else {
			failMsg = InstallerUtils.getLabel(m_support, "E_TOMCAT_INSTALL_ERROR");
		}

		InstallerUtils.abort(m_support, failMsg + "; " + e.getMessage(), e);
	}

	/**
	 * Copies the backed-up conf/Catalina tree into the new version. For each existing unit of type
	 * "adapter", it copies localhost/<lowercased name>.xml and records it, e.g. "MyAdapter" gives
	 * myadapter.xml. Errors are shown in a message box and not thrown, so installation goes on.
	 */
	private void copyCatalinaConf() 
	{
		String srcDir = m_BackupDir + File.separator + "conf" + File.separator + "Catalina";
		String dstDir = m_TomcatDir + File.separator + "conf" + File.separator + "Catalina";
		InstallableUnits iUs = FindExistingIUs.getExistingIUs();
		String srcFile = "";
		String dstFile = "";

		try {
			InstallerUtils.copyAllFilesAndFolders( m_support, srcDir, dstDir, true);

			for (int i = 0; i<iUs.size(); i++) {
				InstallableUnit iu = iUs.elementAt(i);
				if (iu.getType().equals("adapter")) {
					
					srcFile = GeneralUtils.fixFileName(srcDir + File.separator + "localhost"
								+ File.separator + iu.getName().toLowerCase() + ".xml");
					dstFile = GeneralUtils.fixFileName(dstDir + File.separator + "localhost"
								+ File.separator + iu.getName().toLowerCase() + ".xml");
					
					GeneralUtils.copyFile(srcFile, dstFile, true);

					GeneralUtils.addToVectorIfNotExists( m_InstalledFiles, dstFile);

					LogFile.Log( srcFile + " copied to " + dstFile, 0);
				}
			}
		} catch (Exception ex) {
			String failMsg = InstallerUtils.getLabeln(m_support, "E_COPY_FROM_TO",
					new String[] { srcFile, dstFile });
			LogFile.Log( "Error copying from " 
					+ srcFile + " to " + dstFile, 20, ex.getStackTrace());

			if (m_support != null) {
				String message = InstallerUtils.getLabel(m_support, "L_ERROR");
				InstallerUtils.ShowMessage(m_support, message, failMsg);
			}
		} 
	}

	protected void backupOldShortcuts() {}

	/**
	 * Selects which port getPortNumber reads from server.xml.
	 */
	public enum WebserverPorts {
		HTTP_PORT, AJP_PORT, SHUTDOWN_PORT, REDIRECT_PORT
	};

	/**
	 * Holds the four JVM values read from the service's registry parameters. The outer class reads
	 * and writes the fields directly, and each defaults to "".
	 */
	class JavaOptions {
				
		public String getJvmUserArgs() {
			return jvmUserArgs;
		}

		public void setJvmUserArgs(String jvmUserArgs) {
			this.jvmUserArgs = jvmUserArgs;
		}

		public String getJvmMs() {
			return jvmMs;
		}

		public void setJvmMs(String jvmMs) {
			this.jvmMs = jvmMs;
		}

		public String getJvmMx() {
			return jvmMx;
		}

		public void setJvmMx(String jvmMx) {
			this.jvmMx = jvmMx;
		}

		public String getJvmSs() {
			return jvmSs;
		}

		public void setJvmSs(String jvmSs) {
			this.jvmSs = jvmSs;
		}

		private String jvmUserArgs = "";
		private String jvmMs = "";
		private String jvmMx = "";
		private String jvmSs = "";
	}

}
