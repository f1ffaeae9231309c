/*
 * Writes the web-server context file c4ws.xml for an installable unit and fills the unit's
 * Properties.txt. updateXMLConfigFileContent reads either the existing c4ws.xml or, when no
 * earlier install of the unit is found, the c4ws.tpl template in the same config folder. It
 * rewrites a few settings, backs up any current c4ws.xml and writes the result in its place.
 * updatePropertiesFile takes its values from the installer variables named in
 * C4WSProperties.defineUserPropertiesMap, which getProperties resolves.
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
import org.w3c.dom.NodeList;

public class C4WSUtils {
    
    /**
    * 
    * @param installerSupport  - provides access to the installer variables
    * @param iu
    * @param backupFoldersAndFiles - receives the name of the written config file
    * @return full name of the c4ws.xml file in the install dir; it is created from the template if there is no existing installation
    */
    protected static String updateXMLConfigFileContent(InstallerSupport installerSupport, InstallableUnit iu, Vector<String> backupFoldersAndFiles) throws Exception {  	
    	// Becomes false when no earlier install of this unit exists, which switches the source to
    	// the template and enables the docBase step.
    	boolean exists = true;
    	// Holds the source file's modification time; 0 means no time is restored at the end.
    	long timestamp = 0;
    	File configFile = null;
        // Every path below hangs off <install dir>/<unit key>, so the same unit key always lands
        // in the same folder.
        String installDir = installerSupport.substitute("INSTALLER_USER_INSTALL_DIR");
        String destinationDirectory = GeneralUtils.fixFileName(installDir + "/" + iu.getKey());

        String configLocation = GeneralUtils.fixFileName(destinationDirectory + "/config");
        String log4jConfigLocation = "file:///"
                + GeneralUtils.fixFileName(destinationDirectory + "/config/log4j.xml");
        log4jConfigLocation = log4jConfigLocation.replace("\\", "/");

        String fileName = GeneralUtils.fixFileName(configLocation + "/c4ws.xml");
        // Starts equal to the target file and is changed only in template mode, so an upgrade
        // reads and rewrites the same c4ws.xml.
        String sourceFileName = fileName;
        
        LogFile.Log("Configuring " + fileName, 0);
        File file = new File(fileName);
            Document document = null;
        
        InstallerXML installerXML = new InstallerXML();

        // Extension of the file actually read, also shown in the error message when the root
        // element is missing.
        String insert = "xml";
        InstallableUnit existingIU = FindExistingIUs.getExistingIU(installerSupport, iu.getKey() );
        if( existingIU == null ){    // No existing IU, create the config from template
            exists = false;
        	insert = "tpl";
        	sourceFileName = GeneralUtils.fixFileName(configLocation + "/c4ws"+ "." + insert);
        	
        }
        
	     try
	     {
        	// Get the file's timestamp
        	configFile = new File(sourceFileName);
        	// File.lastModified returns 0 for a missing file, which leaves the written file's time
        	// unchanged at the end.
        	timestamp = configFile.lastModified();
        	
        	document = installerXML.readDocument( sourceFileName );
                  	
            // Merges adjacent text nodes so later reads and edits see one node per text run.
            document.getDocumentElement().normalize();

            // get the webapp xml node
            Element docElement = document.getDocumentElement();
            if (docElement == null) {                
                String err = "Context node not found in c4ws." + insert;
                LogFile.Log(err, 20);
                throw new Exception(err);
            } else {
            	// Add doc base to the tpl
            	if( exists == false ) {
                    // The docBase is pointed at <unit folder>/web only for a fresh install from
                    // the template; an existing c4ws.xml keeps its docBase.
                    if (docElement.getAttribute("docBase") != null) {
                        docElement.setAttribute("docBase", destinationDirectory + File.separator + "web");
                    }
            	}
            	
            	 // Only Parameter elements named configLocation, log4jConfigLocation or dataFolder
            	 // get a new value; all others keep what was read.
            	 NodeList nodeList = docElement.getElementsByTagName("Parameter");
                 for (int i = 0; i < nodeList.getLength(); i++) {
                 	Element ParameterTag = (Element) nodeList.item( i );
                 	String name = ParameterTag.getAttribute("name");
                 	if (name != null) {
                 		if (name.equals("configLocation")) {
                 			ParameterTag.setAttribute("value", configLocation);
                 		}
                 		
                 		if (name.equals("log4jConfigLocation")) {
                 			ParameterTag.setAttribute("value", log4jConfigLocation);
                 		}                 		

                 		if (name.equals("dataFolder")) {
                 			// Unlike the two paths above, the data folder is not derived from the
                 			// install folder but taken from the C4WS_U_DATA_FOLDER variable.
                 			ParameterTag.setAttribute("value", installerSupport.substitute("C4WS_U_DATA_FOLDER"));
                 		}
                 	}
                 }
                
                 // The JarScanner block is added only when no JarScanFilter exists anywhere in the
                 // document, so rerunning on an already written file adds no second copy.
                 nodeList = docElement.getElementsByTagName("JarScanFilter");
                 if (nodeList == null || nodeList.getLength() == 0) {
                 	Element jarScanner = document.createElement("JarScanner");
                 	docElement.appendChild(jarScanner);
                 	Comment comment = document.createComment("Skip JAR scanning to save start-up time. See https://wiki.apache.org/tomcat/HowTo/FasterStartUp");
                 	jarScanner.appendChild(comment);
                 	Element jarScanFilter = document.createElement("JarScanFilter");
                 	jarScanner.appendChild(jarScanFilter);
                 	jarScanFilter.setAttribute("defaultTldScan", "false");
                 	jarScanFilter.setAttribute("defaultPluggabilityScan", "false");
                 	jarScanFilter.setAttribute("tldScan", "spring-webmvc-*.jar,standard.jar");
                 }
                 
                 // A Manager element with an empty pathname is appended only when none exists,
                 // keeping any Manager already configured.
                 nodeList = docElement.getElementsByTagName("Manager");
                 if (nodeList == null || nodeList.getLength() == 0) {
                 	Element manager = document.createElement("Manager");
                 	docElement.appendChild(manager);
                 	manager.setAttribute("pathname", "");
                 }
                }

           // keep a copy of an existing config file
           if (file.exists()) {
        	   // An existing c4ws.xml is copied to c4ws.xml_<its lastModified millis> before being
        	   // overwritten, so each run leaves a separately named backup.
        	   String suffix = new Long(file.lastModified()).toString();
        	   GeneralUtils.copyFile(fileName, fileName + "_" + suffix, true);
           }
        	   
           // The output always goes to c4ws.xml, also when the template was the source.
           installerXML.writeXMLtoFile(fileName,installerXML.createXMLString( (short)4, 65));
           // Records the written file once for the caller's backup list, even on repeated runs.
           GeneralUtils.addToVectorIfNotExists(backupFoldersAndFiles, fileName);
           LogFile.Log( fileName + " created", 0);
           
	     } catch (Exception xcp) {
             // Logs at level 20 and rethrows, so the caller still sees the failure and no
             // timestamp is restored.
             String error = xcp.getMessage();
             LogFile.Log(error, 20);
             throw xcp;
	     }

	     file = new File(fileName);
	     // Gives the written file the source's old modification time; in the example of a template
	     // from an earlier build, c4ws.xml carries the template's time.
	     if (timestamp != 0)
	 		file.setLastModified(timestamp);
    
        return fileName;
    }
    
    
    protected static void updatePropertiesFile(InstallerSupport installerSupport, String installPath, InstallableUnit iu) throws Exception {

        // Written into <installPath>/<unit key>; that folder is passed both as source and target
        // directory.
        String propertyFileName = "Properties.txt";

        String iuDir = installPath + File.separator + iu.getKey();

        Properties props = getProperties(installerSupport);
        if (props != null) 
        	InstallerUtils.updatePropertiesFile(propertyFileName, iuDir, iuDir, props);

    }

    private static Properties getProperties(InstallerSupport installerSupport) throws Exception {
    	String name;
        // Keys are the property-file names (config_dir, webserver, certfolder, userstore,
        // truststore); values are installer variable names such as C4WS_U_CERTFOLDER.
        Properties propsMap = C4WSProperties.defineUserPropertiesMap();
        Properties props = new Properties();
        Enumeration <Object> propNames = propsMap.keys();
        while (propNames.hasMoreElements()) {
        	 name = (String)propNames.nextElement();
        	 // Each key gets the resolved variable, e.g. "certfolder" receives whatever
        	 // C4WS_U_CERTFOLDER currently holds.
        	 props.put(name, installerSupport.substitute((String)propsMap.get(name)));
        }
        
        return props;
    }
}
