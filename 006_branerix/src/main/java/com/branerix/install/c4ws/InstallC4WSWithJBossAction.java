/*
 * Installs the unit into an external JBoss server as a JBoss adapter action. After the base
 * post-install it creates the certificate folder, writes Properties.txt and sets three context
 * parameters in the deployed web.xml. It then copies the log4j files into the configured folder
 * and registers a user in the manager group with the JBoss add-user tool. Failures of the web.xml
 * and log4j step and of user creation are logged and do not stop the install; onError rolls back
 * only when m_rollback is set.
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
	
	@Override
	public void init()  throws Exception {
		super.init();
		
		// <destination>/<key>/web/<key>.war/WEB-INF/web.xml
		contextFileName = m_DestinationDirectory + File.separator + m_iu.getKey() 
				+ File.separator + "web"
				+ File.separator + m_iu.getKey() + ".war"
				+ File.separator + "WEB-INF"
				+ File.separator + "web.xml";		
	}
	
    protected String getXMLConfigFileContent() throws Exception {
    	
        String configLocation = m_support.substitute("C4WS_U_CONFIG_DIR");
        String log4jConfigLocation = "file:///" + configLocation + "/log4j.xml";
        
        setContextParam(contextFileName, "configLocation", configLocation);
        setContextParam(contextFileName, "log4jConfigLocation", log4jConfigLocation);
        setContextParam(contextFileName, "dataFolder", m_support.substitute("C4WS_U_DATA_FOLDER"));
        
        return contextFileName;
    }
	
    @Override
    protected void postInstall() throws Exception {
    	
    	super.postInstall();
    	
    	// Runs before the config steps so the certificate folder exists even if a later step
    	// fails.
    	checkCertFolder();
    	
        C4WSUtils.updatePropertiesFile(m_support, m_DestinationDirectory, m_iu);

        try 
        {
        	// Must run before copyLog4j, which reads configLocation back from the web.xml written
        	// here.
        	getXMLConfigFileContent();
        	copyLog4j();
        } catch (Exception e) {
            LogFile.Log("Cannot update config file content. " + e.getMessage(),
                    20, e.getStackTrace());
        }
        try {
        	createManager();
        } catch (Exception e) {
            LogFile.Log("Cannot create user login for role \"Manager\". "  + e.getMessage(),
                    20, e.getStackTrace());
        }
    }
    
	private void copyLog4j() throws Exception {
		String log4jXML = "log4j.xml";
		String log4jDTD = "log4j.dtd";
		String sourceFolder = m_DestinationDirectory + File.separator + m_iu.getKey() 
				+ File.separator + "web"
				+ File.separator + m_iu.getKey() + ".war"
				+ File.separator + "WEB-INF"
				+ File.separator;
		
		// The target is whatever configLocation web.xml now holds, i.e. the C4WS_U_CONFIG_DIR
		// value set just before.
		String targetFolder = getContextParam(contextFileName, "configLocation") + File.separator;
		
		GeneralUtils.copyFile(sourceFolder + log4jXML, targetFolder + log4jXML, false);
		GeneralUtils.copyFile(sourceFolder + log4jDTD, targetFolder + log4jDTD, false);
    }

    @Override
    protected void postUninstall() throws Exception {
    	super.postUninstall();    	
    }
    
	protected void addPathToBackupFilter(String configDirLocation, Vector<String> backupFilter) throws Exception {
    }


    protected Hashtable<String, String> getIgnoreTable() throws Exception {
    	return null;
    }	

	@Override
	protected void preInstall() throws Exception {
		super.preInstall();
	}
	
    @Override
    protected void preUninstall() throws Exception {
    	super.preUninstall();
    }
	
	@Deprecated
	protected void preRollback() throws Exception {

	}
	
	protected String onError() throws Exception {
		if( m_rollback)
			InstallerUtils.rollback( m_DestinationDirectory + File.separator + m_iu.getKey(), m_BackupDir, m_InstalledFiles );
		
		return InstallerUtils.getLabel1(m_support, "E_ADAPTER_INSTALL_ERROR", m_iu.getKey() );
	}
	
    @Deprecated
    protected void postRollback() throws Exception {
	}
    
    protected boolean doBackup() 
    {
    	return true;
    }
    
    protected String getLoginURL( InstallableUnit current ) {
    	return "http://localhost:" + m_HTTP_PortNo + "/" + current.getName().toLowerCase();
    }
    
    protected String getSelectedDependency() 
    {
	    return "JBoss";
    }
    
    private void checkCertFolder() {

        String certFolder = m_support.substitute("C4WS_U_CERTFOLDER");
        
        File certFolderObj = new File(certFolder);
        if (!certFolderObj.exists() && !certFolderObj.isDirectory()) {
        	
        	certFolderObj.mkdirs();
        }		
		
	}
    
    private void createManager() throws Exception {

    	// Used both as the JBoss user configuration folder and as the tool's working directory.
    	String serverConfigFolder = GeneralUtils.fixFileName(m_ExternJBossDir + "/standalone/configuration");
		File workDir = new File( serverConfigFolder );
    	String userName = m_support.substitute("C4WS_U_USER_NAME");
    	String password = m_support.substitute("C4WS_U_PASSWORD");
    	
		String commandLine = "";
		Vector<?> JavaVMsList = InstallJavaVMPanel.getJavaVMList( m_support );
		// Takes the first listed Java executable that exists.
		for( int index = 0; index < JavaVMsList.size(); index++) {
			// The loop stops at the first path that exists; if none does, commandLine holds the
			// last entry, or stays empty for an empty list.
			commandLine = (String) JavaVMsList.get( index );
			if( new File( commandLine ).exists() )
				break;
		}

		// Catches both the empty list and a list with no existing executable.
		if( !new File( commandLine ).exists() ) {
			System.getenv( "TEMP" );			
			LogFile.Log( "No java of the right version found.", 20, (new Throwable() ).getStackTrace() );
			throw new Exception( "No java of the right version found." );
		}
		
		// Runs the add-user module through jboss-modules.jar against the server's modules folder,
		// passing the user name and then the password, realm and group.
		String commandPrefix = commandLine + " -Djboss.server.config.user.dir=" + serverConfigFolder +  
				        " -jar " + GeneralUtils.fixFileName(m_ExternJBossDir + "/jboss-modules.jar") +
				        " -mp " + GeneralUtils.fixFileName(m_ExternJBossDir + "/modules") +
				        " org.jboss.as.domain-add-user" + 
				        " -a -s " + userName + " ";
		String commandSuffix = " ApplicationRealm -g manager";
		commandLine = commandPrefix + password + commandSuffix;
		// command line with the password hidden, used in messages
		String displayCommandLine = commandPrefix + "***" + commandSuffix;
		
		List<String> stdError = new ArrayList<String>();
		// Waits at most 30000 ms for the tool; stderr lines are collected into stdError.
		int exitValue = GeneralUtils.executeCmd(commandLine, null, workDir, true, 30000l, stdError);
		
		// -10001 is the value the timeout message below reports for a wait that ran out.
		if( exitValue == -10001 ) {
			String error = "Waited more than 30 seconds for command to complete. " + displayCommandLine;
			LogFile.Log(error, 20);
			throw new Exception(error);			
		}
		
		if( exitValue != 0 ) {
			String error = "Error executing " + displayCommandLine + ". ";
			
			// Only the second stderr line is added, and only when there are at least two.
			if( stdError.size()>1 )
				error += stdError.get(1);
			
			LogFile.Log( error, 20 );
			throw new Exception( error );
		}		
		
	}
}
