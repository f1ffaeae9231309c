/*
 * Writes the c4ws.xml context file for an installable unit and a Properties.txt file built from
 * user-entered values. The XML update first picks a config directory: the unit's own config
 * folder, or the configLocation parameter read from a server's existing c4ws.xml when a server key
 * is given. It then reads either the current c4ws.xml or, on a first install, the c4ws.tpl
 * template. It adjusts docBase and configLocation, adds JarScanner and Manager elements when they
 * are absent, backs up the old file and writes the result.
 */
package com.branerix.install.c4ws;

import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class C4WSUtils {

	/**
	 * Passes an empty server key, so no server file is consulted and the config directory stays at
	 * <install dir>/<unit key>/config.
	 */
	protected static String updateXMLConfigFileContent(InstallerSupport support, InstallableUnit iu,
			Vector<String> replacedFiles) throws Exception {
		return updateXMLConfigFileContent(support, iu, replacedFiles, "");
	}

	/**
	 * Returns the path written. For example, with INSTALLER_USER_INSTALL_DIR "/opt/inst" and key
	 * "c4ws", the target is /opt/inst/c4ws/config/c4ws.xml after fixFileName.
	 */
	protected static String updateXMLConfigFileContent(InstallerSupport support, InstallableUnit iu,
			Vector<String> replacedFiles, String ServerKey) throws Exception {

		boolean isUpdate = true;
		long modifiedDate = 0;
		String propertyValue = null;

		String INSTALLER_USER_INSTALL_DIR = support.substitute("INSTALLER_USER_INSTALL_DIR");
		String sIUInstallDir = INSTALLER_USER_INSTALL_DIR + "/" + iu.getKey();
		sIUInstallDir = GeneralUtils.fixFileName(sIUInstallDir);
		String sNewConfigDir = sIUInstallDir + "/config";
		sNewConfigDir = GeneralUtils.fixFileName(sNewConfigDir);

		// An empty result from the server lookup keeps the default directory, so only a non-empty
		// configLocation redirects both the target file and the value written into it.
		if (!ServerKey.isEmpty()) {
			String configLocation = getConfigLocationFromServerC4wsXml(support, iu, ServerKey, "configLocation");
			if (!configLocation.isEmpty()) {
				// Existing location
				sNewConfigDir = configLocation;
			}
		}

		String sTargetFileName = sNewConfigDir + "/c4ws.xml";
		sTargetFileName = GeneralUtils.fixFileName(sTargetFileName);
		// On an update, the file that is read and the file that is written are the same c4ws.xml.
		String sBaseFileName = sTargetFileName;
		LogFile.Log("Configuring " + sTargetFileName, 0);

		File file = null;
		file = new File(sTargetFileName);

		InstallerXML installerXML = new InstallerXML();
		String baseFileExt = "xml";
		// When no existing unit is found, this is a first install: the base becomes c4ws.tpl in
		// the same config directory, and isUpdate is cleared.
		if (FindExistingIUs.getExistingIU(support, iu.getKey()) == null) {
			isUpdate = false;
			baseFileExt = "tpl";
			sBaseFileName = sNewConfigDir + "/c4ws." + baseFileExt;
			sBaseFileName = GeneralUtils.fixFileName(sBaseFileName);
		}

		try {
			File fTemp = new File(sBaseFileName);
			// File.lastModified gives 0 when the base file does not exist, and a 0 here skips the
			// timestamp restore at the end.
			modifiedDate = fTemp.lastModified();

			Document doc = installerXML.readDocument(sBaseFileName);
			doc.getDocumentElement().normalize();
			Element rootElement = doc.getDocumentElement();

			if (rootElement == null) {
				String sError = "Context node not found in c4ws." + baseFileExt;
				throw new Exception(sError);
			}

			// Only first installs point docBase at the unit's web folder; updates keep whatever
			// docBase the existing file has.
			if (!isUpdate) {
				String docBase = rootElement.getAttribute("docBase");
				if (docBase != null) {
					rootElement.setAttribute("docBase", sIUInstallDir + File.separator + "web");
				}
			}
			// getElementsByTagName searches all descendants, so every Parameter named
			// configLocation at any depth gets the chosen directory.
			NodeList parameterNodes = rootElement.getElementsByTagName("Parameter");
			for (int ii = 0; ii < parameterNodes.getLength(); ii++) {
				Element parameterElement = (Element) parameterNodes.item(ii);
				String nameAttribute = parameterElement.getAttribute("name");
				if (nameAttribute != null && nameAttribute.equals("configLocation")) {
					parameterElement.setAttribute("value", sNewConfigDir);
				}
			}

			// *** JarScanFilter configuration ***
			NodeList jarScanFilterNodes = rootElement.getElementsByTagName("JarScanFilter");
			// JarScanner is added only when no JarScanFilter exists anywhere under the root, so
			// running the update again does not create duplicates.
			if (jarScanFilterNodes == null || jarScanFilterNodes.getLength() == 0) {
				Element parentElement = doc.createElement("JarScanner");
				rootElement.appendChild(parentElement);

				Comment commentElement = doc
						.createComment("Skip JAR scanning to save start-up time. See https://wiki.apache.org/tomcat/HowTo/FasterStartUp");
				parentElement.appendChild(commentElement);

				Element jarScanFilterElement = doc.createElement("JarScanFilter");
				parentElement.appendChild(jarScanFilterElement);

				jarScanFilterElement.setAttribute("defaultTldScan", "false");
				jarScanFilterElement.setAttribute("defaultPluggabilityScan", "false");
				jarScanFilterElement.setAttribute("tldScan", "spring.jar,standard.jar");
			}

			// Add an empty Manager element when none is present
			NodeList managerNodes = rootElement.getElementsByTagName("Manager");
			// Same guard for Manager: an element with an empty pathname is appended only if none
			// exists.
			if (managerNodes == null || managerNodes.getLength() == 0) {
				Element managerElement = doc.createElement("Manager");
				rootElement.appendChild(managerElement);
				managerElement.setAttribute("pathname", "");
			}

			// Before the target is overwritten, the old file is copied to c4ws.xml_<its
			// lastModified millis>, so each earlier version keeps a distinct backup.
			if (file.exists()) {
				String sTimestamp = new Long(file.lastModified()).toString();
				GeneralUtils.copyFile(sTargetFileName, sTargetFileName + "_" + sTimestamp, true);
			}
			// No document is passed here; the string comes from the same InstallerXML instance
			// that read the document, so the edits made through doc are what get written.
			String sXMLString = installerXML.createXMLString(4, 65);
			installerXML.writeXMLtoFile(sTargetFileName, sXMLString);
			// The path is recorded only once, even if this method runs several times for the same
			// file.
			GeneralUtils.addToVectorIfNotExists(replacedFiles, sTargetFileName);

			LogFile.Log(sTargetFileName + " created", 0);
		} catch (Exception e) {
			// The failure is logged with its stack trace and then rethrown, so the caller still
			// sees it.
			LogFile.Log(e.getMessage(), 20, e.getStackTrace());
			throw e;
		}
		File f1 = new File(sTargetFileName);
		// The written file takes the timestamp of the base it was read from, whether that was the
		// old c4ws.xml or the template.
		if (modifiedDate != 0) {
			f1.setLastModified(modifiedDate); // set the new file to the last
												// modified date of the previous
												// version
		}

		return sTargetFileName;
	}

	/**
	 * The file goes to <sDestinationDirectory>/<unit key>/Properties.txt, and that directory is
	 * passed as both directory arguments.
	 */
	protected static void updatePropertiesFile(InstallerSupport support, String sDestinationDirectory, InstallableUnit iu) throws Exception {
		String sPropertiesFileName = "Properties.txt";

		// prepare directory where the file should be placed
		String sDestinationDir = sDestinationDirectory + File.separator + iu.getKey();
		Properties properties = getProperties(support);
		if (properties != null) {
			InstallerUtils.updatePropertiesFile(sPropertiesFileName, sDestinationDir, sDestinationDir, properties);
		}
	}

	/**
	 * Maps each short key to the substituted value of its user variable; for example, "config_dir"
	 * becomes support.substitute("C4WS_U_CONFIG_DIR").
	 */
	private static Properties getProperties(InstallerSupport support) throws Exception {
		Properties buffer = C4WSProperties.defineUserPropertiesMap();
		Properties propertiesMap = new Properties();

		Enumeration en = buffer.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String uKey = (String) buffer.get(key);
			String value = support.substitute(uKey);
			propertiesMap.put(key, value);
		}
		return propertiesMap;
	}

	/**
	 * Reads <install dir>/<ServerKey>/conf/Catalina/localhost/c4ws.xml. It returns "" when that
	 * file is missing or no Parameter has the requested name, and throws when the file has no
	 * Context element.
	 */
	private static String getConfigLocationFromServerC4wsXml(InstallerSupport support, InstallableUnit iu, String ServerKey, String parameter)
			throws Exception {

		String configLoc = "";
		String ServerDir = support.substitute("INSTALLER_USER_INSTALL_DIR");

		String sKeyInstallDir = ServerDir + "/" + ServerKey;
		sKeyInstallDir = GeneralUtils.fixFileName(sKeyInstallDir);

		String localhostDir = sKeyInstallDir + "/conf/Catalina/localhost";
		localhostDir = GeneralUtils.fixFileName(localhostDir);

		String sTargetFileName = localhostDir + "/c4ws.xml";
		sTargetFileName = GeneralUtils.fixFileName(sTargetFileName);
		File file = new File(sTargetFileName);
		if (!file.exists()) {
			return configLoc;
		}

		InstallerXML xml = new InstallerXML();
		try {
			Document doc = xml.readDocument(sTargetFileName);
			doc.getDocumentElement().normalize();

			NodeList parentXMLelements = doc.getElementsByTagName("Context");

			if (parentXMLelements == null || parentXMLelements.getLength() == 0) {
				String sError = "Context node not found in c4ws.xml";
				throw new Exception(sError);
			}
			// Only the first Context element is searched.
			Element childElemContext = (Element) parentXMLelements.item(0);
			NamedNodeMap values = childElemContext.getAttributes();

			/*
			 * <Parameter name="poolConf"
			 * value="U:\\EAM\\VaultServer\\10.4.1\\pools.xml" /> <Parameter
			 * name="configLocation" value="U:\\EAM\\10.4.1\\config" />
			 */
			NodeList dataAttributes = childElemContext.getElementsByTagName("Parameter");

			for (int index = 0; index < dataAttributes.getLength(); index++) {
				Element attributeElement = (Element) dataAttributes.item(index);
				values = attributeElement.getAttributes();

				Node xmlAttr = values.getNamedItem("name");
				if (xmlAttr != null) {
					String attrValue = xmlAttr.getNodeValue();
					// The first Parameter whose name matches wins, and its value attribute is
					// returned straight away.
					if (attrValue.equals(parameter)) {
						xmlAttr = values.getNamedItem("value");
						configLoc = xmlAttr.getNodeValue();
						return configLoc;
					}

				}
			}
		} catch (Exception e) {
			// Read or parse errors are logged with the parameter and file name and then rethrown
			// to the caller.
			LogFile.Log("Cannot read " + parameter + " parameter in " + sTargetFileName,
                    20, e.getStackTrace());
			throw e;
		}

		// Reached only when no Parameter matched, so the caller falls back to its default
		// directory.
		return configLoc;
	}

}
