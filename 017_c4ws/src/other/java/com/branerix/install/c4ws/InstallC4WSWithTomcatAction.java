/*
 * Installs the C4WS unit into a bundled Tomcat. postInstall first updates the properties file and
 * then runs the base class work. After that it rewrites c4wsProperties.xml in the configLocation
 * directory and makes sure a manager login exists in tomcat-users.xml. Failures in these last two
 * steps are logged and do not stop the installation. Each rewrite of a file that already existed
 * restores that file's previous modification time.
 */
package com.branerix.install.c4ws;

import com.branerix.install.InstallerSupport;
import com.branerix.install.tomcat.TomcatAdapterAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstallC4WSWithTomcatAction extends TomcatAdapterAction {

	protected String getXMLConfigFileContent() throws Exception {
		// Delegates to C4WSUtils, passing the Tomcat version along with the unit and the
		// installed-file list.
		return C4WSUtils.updateXMLConfigFileContent(m_support, m_iu, m_InstalledFiles,
				m_TomcatVersion);
	}

	protected void preInstall() throws Exception {
		// nothing
	}

	/**
	 * Unlike the JBoss action, this updates the properties file before the base class postInstall
	 * runs.
	 */
	protected void postInstall() throws Exception {
		C4WSUtils.updatePropertiesFile(m_support, m_DestinationDirectory, m_iu);
		super.postInstall();

		try {
			updateC4wsProperties(m_support, m_iu, m_InstalledFiles);
		} catch (Exception e) {
			LogFile.Log("c4wsProperties.xml not updated " + e.getMessage(), 20,
					e.getStackTrace());
		}

		try {
			createManager();
		} catch (Exception e) {
			LogFile.Log("Cannot create user login for role Manager", 20,
					e.getStackTrace());
		}
	}

	protected String getSelectedDependency() {
		return "Tomcat";
	}

	protected void postUninstall() throws Exception {
	}

	protected Hashtable<String, String> getIgnoreTable() throws Exception {
		return null;
	}

	protected String getRedirection() {
		// The lower-cased unit name, so C4WS gives c4ws, the same path segment used in the login
		// URL.
		String redirection = m_iu.getName().toLowerCase();
		LogFile.Log("Redirection: " + redirection, 0);
		return redirection;
	}

	protected void preUninstall() throws Exception {
	}

	protected String onError() throws Exception {
		// The unit directory is restored from the backup only when rollback is enabled; the error
		// label is returned either way.
		if (m_rollback) {
			InstallerUtils.rollback(m_DestinationDirectory + File.separator + m_iu.getKey(),
					m_BackupDir, m_InstalledFiles);
		}
		return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey());
	}

	protected String getXMLConfigFileName() {
		return m_iu.getName();
	}

	// URL to C4WS login
	protected String getLoginURL(InstallableUnit iu) {
		return "http://" + "localhost" + ":" + m_HTTP_PortNo + "/" + iu.getName().toLowerCase();
	}

	/**
	 * Write c4wsProperties.xml in the configLocation directory. If it exists, its
	 * "reporting" elements are removed and a backup is kept; otherwise the
	 * template is read. The template file is deleted afterwards.
	 * 
	 * @param support
	 * @param iu
	 * @param replacedFiles
	 * @throws Exception
	 */
	private void updateC4wsProperties(InstallerSupport support, InstallableUnit iu,
			Vector<String> replacedFiles) throws Exception {

		try {
			InstallerXML xml = new InstallerXML();
			Document doc = null;
			Node node = null;

			// The target lives in the configured directory: configLocation /cfg gives
			// /cfg/c4wsProperties.xml, with template /cfg/c4wsProperties.tpl.
			String sLocation = getContextParam(support, "configLocation");
			String sTargetFileName = sLocation + "/c4wsProperties";
			sTargetFileName = GeneralUtils.fixFileName(sTargetFileName);
			String sTemplateFileName = sTargetFileName + ".tpl";
			String sXMLFileName = sTargetFileName + ".xml";

			// it should be present in config directory
			String timestamp = "";
			long modifiedDate = 0;
			File fileProp = new File(sXMLFileName);
			// An existing file is reused with its reporting elements dropped; when there is none,
			// the template is read instead.
			if (fileProp.exists()) {
				modifiedDate = fileProp.lastModified();
				timestamp = new Long(fileProp.lastModified()).toString();

				doc = xml.readDocument(sXMLFileName);

				NodeList nodeList = doc.getElementsByTagName("reporting");
				if (nodeList != null) {
					// The list from getElementsByTagName is live, so removing from the end keeps
					// the remaining indices valid; removeChild on the document element expects
					// each reporting element to be a direct child of the root, and otherwise it
					// throws into the catch below.
					for (int ii = nodeList.getLength() - 1; ii >= 0; ii--) {
						Node kidNode = nodeList.item(ii);
						doc.getDocumentElement().removeChild(kidNode);
					}
				}
				LogFile.Log("Modifying " + sXMLFileName, 0);
			} else {
				doc = xml.readDocument(sTemplateFileName);
				LogFile.Log("Modifying " + sTemplateFileName, 0);
			}

			if (fileProp.exists()) {
				// 2. backup the original XML
				String sBackfileName = sXMLFileName + "_" + timestamp;
				// The backup name ends with the old modification time in milliseconds, so earlier
				// versions keep separate backups as long as those times differ.
				GeneralUtils.copyFile(sXMLFileName, sBackfileName, true);
			}

			// 4. Generate a forced indentation XML that can be saved
			String sNewXML = xml.createXMLString(4, 65);
			// 5. Write the new XML to the original XML file.
			xml.writeXMLtoFile(sXMLFileName, sNewXML);
			// Zero means the file did not exist before, so the newly written file keeps its fresh
			// time.
			if (modifiedDate != 0) {
				fileProp.setLastModified(modifiedDate);
			}
			// Added only once to the replaced-file list, the same list that onError hands to
			// rollback.
			GeneralUtils.addToVectorIfNotExists(replacedFiles, sXMLFileName);

			// Remove the template file.
			File templateFileProp = new File(sTemplateFileName);
			// The template is removed whether or not it was the source that was read.
			if (templateFileProp.exists()) {
				templateFileProp.delete();
			}

			LogFile.Log("c4wsProperties.xml modified successfully" + GeneralUtils.endLine(),
					0);
		} catch (Exception e) {
			// Errors are logged and swallowed here, so the try in postInstall never sees them.
			LogFile.Log("createC4wsProperties generated an error." + GeneralUtils.endLine(),
					20, e.getStackTrace());
		}
	}

	/**
	 * Make sure tomcat-users.xml has the role "manager" and the user entered on
	 * the user panel, with its password, holding that role; add or update them as needed.
	 * 
	 * @throws Exception
	 */

	private void createManager() throws Exception {

		// The user file sits in the Tomcat version folder under the destination directory, at
		// conf/tomcat-users.xml.
		String sIUFullPath = m_DestinationDirectory + File.separator + m_TomcatVersion;
		String sUserFileName = "conf/tomcat-users.xml";

		String sTargetFileName = GeneralUtils.fixFileName(sIUFullPath + File.separator
				+ sUserFileName);
		String username = m_support.substitute(C4WSProperties.U_USER_NAME);
		String password = m_support.substitute(C4WSProperties.U_PASSWORD);
		String role = "manager";
		try {
			String logMsg = "Adding user " + "\"" + username + "\"" + " in " + sTargetFileName;
			File oFile = null;
			LogFile.Log(logMsg, 0);
			oFile = new File(sTargetFileName);
			// Taken before the rewrite and restored afterwards, so the file keeps its old time.
			long lastModified = oFile.lastModified();
			InstallerXML installerXML = new InstallerXML();

			Document document = installerXML.readDocument(sTargetFileName);
			Element element = document.getDocumentElement();

			NodeList nodeList = document.getElementsByTagName("user");
			Node userNode = null;
			// The first user element is the anchor for a new role, which places the role ahead of
			// the users; with no users the anchor is null and insertBefore appends the role at the
			// end.
			if (nodeList.getLength() > 0) {
				userNode = nodeList.item(0);
			}
			// verify that the role exists
			NodeList roleList = document.getElementsByTagName("role");
			if (roleList.getLength() == 0) {
				Element roleElement = document.createElement("role");
				roleElement.setAttribute("rolename", role);
				element.insertBefore(roleElement, userNode);
			} else {

				boolean bFound = false;
				for (int i = 0; i < roleList.getLength(); i++) {

					Node roleNode = roleList.item(i);
					NamedNodeMap attributes = roleNode.getAttributes();
					Node nodeAttr = attributes.getNamedItem("rolename");
					if (nodeAttr == null) {
						continue;
					}
					String roleAttr = nodeAttr.getTextContent();
					// rolename may list several roles separated by commas; each is compared
					// exactly, with no trimming, so " manager" does not match.
					String[] roles = roleAttr.split(",");

					for (String currentRole : roles) {
						if (currentRole.equals(role)) {
							bFound = true;
							break;
						}
					}
				}
				if (!bFound) {
					Element roleElement = document.createElement("role");
					roleElement.setAttribute("rolename", role);
					element.insertBefore(roleElement, userNode);
				}
			}

			boolean bAddUser = true;

			// Only the first user whose username matches is updated. Its password is always
			// overwritten, and manager is added when missing: roles manager-gui becomes
			// manager-gui,manager, and empty roles become manager.
			for (int index = 0; index < nodeList.getLength(); index++) {
				Node xmlNode = nodeList.item(index);
				if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
					NamedNodeMap values = xmlNode.getAttributes();

					Node xmlAttr = values.getNamedItem("username");

					if (xmlAttr == null) {
						continue;
					}

					String userNameInXML = xmlAttr.getTextContent();
					Element xmlElement = (Element) xmlNode;

					if (userNameInXML.equals(username)) {
						String roles = "";
						bAddUser = false;

						xmlAttr = values.getNamedItem("roles");

						if (xmlAttr != null) {
							roles = xmlAttr.getTextContent();
						}
						String[] roleList1 = roles.split(",");

						boolean bFoundRole = false;
						for (String currentRole : roleList1) {
							if (currentRole.equals(role)) {
								bFoundRole = true;
								break;
							}
						}

						if (!bFoundRole) {
							if (roles.length() > 0) {
								roles += "," + role;
							} else {
								roles = role;
							}
						}

						xmlElement.setAttribute("roles", roles);
						xmlElement.setAttribute("password", password);

						break;
					}
				}
			}

			// A newly created user also gets manager-gui in addition to manager.
			if (bAddUser) {
				Element xmlElement = document.createElement("user");
				xmlElement.setAttribute("username", username);
				xmlElement.setAttribute("password", password);

				xmlElement.setAttribute("roles", "manager-gui," + role);
				element.appendChild(xmlElement);
			}

			String newXML = installerXML.createXMLString(4, 65);
			installerXML.writeXMLtoFile(sTargetFileName, newXML);
			// reset file to its original date
			oFile.setLastModified(lastModified);
			LogFile.Log("User with role " + "\"" + "manager" + "\"" + " added/updated successfully",
					0);
		} catch (Exception e) {
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			// Rethrown after logging; the caller in postInstall catches it and logs it again
			// without failing the installation.
			throw e;
		}

	}

}
