/*
 * Installer panel that edits three certificate settings, the certificate folder, the user store
 * and the trust store, each in a text field. Field values come from m_properties, filled either
 * with defaults (from an earlier install's Properties.txt when one exists, otherwise from C4WS_
 * variables) or with the current C4WS_U_ variables. The static selectionMode decides which source
 * getComps uses, and the two select buttons switch it. okToContinue copies the fields into the
 * C4WS_U_ variables and the silent-install file, then switches to CURRENT so a later visit shows
 * what was entered.
 */
package com.branerix.install.c4ws;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.SilentAction;
import com.branerix.install.base.BaseCustomPanel;
import com.branerix.install.base.BaseTextPanel;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class CertificatesPanel extends BaseCustomPanel {
	static final long serialVersionUID = 60L;
	private static final int DEFAULT = 0;
	private static final int CURRENT = 1;
	/**
	 * Keyed by Props names (CERTFOLDER, USERSTORE, TRUSTSTORE); it feeds the text fields and is
	 * cleared on every reload.
	 */
	private Hashtable<String,String> m_properties = new Hashtable<String,String>();
	private InstallableUnit m_existingIU = null;
    private InstallableUnit m_iu = null;
    
    /**
     * Static, so the choice outlives this panel object and applies when a new one is built.
     */
    private static int selectionMode = DEFAULT;
	
    /**
     * Collects the current and any existing installable unit; the panel is never skipped
     */
    public boolean skip() {
    	
    	// updateFromDefault dereferences m_iu, and only this method sets it, so it has to run
    	// before the fields are built.
    	m_iu = m_support.getCurrentIU();
    	m_existingIU = FindExistingIUs.getExistingIU(m_support, m_iu.getKey() );
    	
        return false;
    }

    @Override
    public boolean setupUI() throws Exception {
        boolean ret = super.setupUI();

        // create the buttons on the right
        if (ret) {
        	addButton ("L_INSTALLFOLDER_BROWSE");
        	addButton( "L_SELECT_DEFAULT" );
        	addButton( "L_SELECT_CURRENT" );        	

            // make them same size
            GeneralUtils.makeButtonsSameSize( getEastPane() , true, false);	
        }
        
        return ret;
    }

    public boolean okToContinue() {
		Hashtable<String, String> silentData = new Hashtable<String, String>();
		// Get data from components
		String certFolder = "";
		String userStore = "";
		String trustStore = "";
		// The two store passwords are read from the variables only to copy them into the silent
		// file.
		String userStorePw = m_support.substitute(C4WSProperties.U_USERSTOREPW);
		String trustStorePw = m_support.substitute(C4WSProperties.U_TRUSTSTOREPW);
		
		int index = 0;
		// Field order is certificate folder, user store, trust store, the same order getComps adds
		// them.
		certFolder = ((JTextField) m_comps.elementAt(index++)).getText();
		userStore = ((JTextField) m_comps.elementAt(index++)).getText();
		trustStore = ((JTextField) m_comps.elementAt(index++)).getText();
		
		//set unpack data
		m_support.setVariable(C4WSProperties.U_CERTFOLDER, certFolder, false);
		m_support.setVariable(C4WSProperties.U_USERSTORE, userStore, false);
		m_support.setVariable(C4WSProperties.U_TRUSTSTORE, trustStore, false);
		// Both store passwords keep the values of their settings; no field on this panel edits
		// them.
		
		// set values to silentFile
		silentData.put(C4WSProperties.U_CERTFOLDER, certFolder);
		silentData.put(C4WSProperties.U_USERSTORE, userStore);
		silentData.put(C4WSProperties.U_USERSTOREPW, userStorePw);
		silentData.put(C4WSProperties.U_TRUSTSTORE, trustStore);
		silentData.put(C4WSProperties.U_TRUSTSTOREPW, trustStorePw);
		SilentAction.writeSilentProperties(m_support, silentData);
		
		// From now on getComps shows the C4WS_U_ values just stored instead of defaults.
		selectionMode = CURRENT;
		return true;
	}

    public boolean okToGoPrevious() {
	return Boolean.TRUE;
    }

    public String getTitle() {
        return InstallerUtils.getLabel(m_support, "L_CERTIFICATE_TITLE");
    }

    protected Vector<Object> getComps() {    	
    	try	{
    		Vector<Object> comps = new Vector<Object>();
    		
    		String value = "";
    		    		
    		// Fills m_properties from defaults or current values depending on selectionMode before
    		// any field is created.
    		initValues();
    		
    		//certFolder
            value = m_properties.get( Props.CERTFOLDER.name() );
            // Index 0 of m_comps; the browse action reads this field and updateComponents maps it
            // by CERTFOLDER's ordinal.
            comps.addElement(new JTextField(value));
            
    		//userStore
            value = m_properties.get( Props.USERSTORE.name() ); 
            comps.addElement(new JTextField(value));

    		//trustStore
            value = m_properties.get( Props.TRUSTSTORE.name() ); 
            comps.addElement(new JTextField(value));
    		    		    		    		   		
    		return comps;
    	} catch (Exception xcp) {
    		LogFile.Log( xcp.getMessage(), 20, xcp.getStackTrace() );
    		throw xcp;
    	}
    }
	
    protected void initValues() {

    	if( selectionMode == DEFAULT )
    		updateFromDefault();
    	else
    		updateFromCurrent();
	}
	
    protected String[] getLabels() {
    	// Only the first three slots are filled, one label per text field, in field order.
    	String[] labels = new String[5];
    		
    	int index = 0;
        labels[index++] = getLabelHtml("L_CERTFOLDER", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL);   
        labels[index++] = getLabelHtml("L_USERSTORE", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL);   
        labels[index++] = getLabelHtml("L_TRUSTSTORE", BaseTextPanel.getDefaultFontColor(), InstallerUtils.NORMAL);   

        return labels;
    }

    protected String getTopPanelText() {
        return getHeaderHtml("L_CERTIFICATE_DATA", BaseTextPanel.getDefaultFontColor(), InstallerUtils.LARGE);
    }

    protected String getBottomPanelText(){
        StringBuffer sb = new StringBuffer();
        return sb.toString();
}
    
	public void actionPerformed(ActionEvent event) {
		
		if (event.getActionCommand().equals("L_SELECT_DEFAULT")) {
			
			updateFromDefault();
			updateComponents();
			// selectionMode changes after the reload, so a later getComps uses the same source.
			selectionMode = DEFAULT;
			
		} else if (event.getActionCommand().equals("L_SELECT_CURRENT")) {
			
			updateFromCurrent();
			updateComponents();
			selectionMode = CURRENT;
			
		} else if( event.getActionCommand().equals("L_INSTALLFOLDER_BROWSE") ){
			// Index 0 is the certificate folder field; the chooser opens at its current text.
			String currentInstallFolder = ( (JTextField) m_comps.elementAt( 0 ) ).getText();
			JFileChooser installFolder = new JFileChooser( new File( currentInstallFolder ) );
			installFolder.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			
			if (installFolder.showOpenDialog(new JFrame()) == JFileChooser.APPROVE_OPTION) {
				String installFolderName = installFolder.getSelectedFile().getAbsolutePath();
				// Only the folder entry changes, but updateComponents then rewrites all three
				// fields from m_properties.
				m_properties.put( Props.CERTFOLDER.name(), installFolderName );
				updateComponents();
			} else 
				return;				
		} 
	}
	
	private void updateFromDefault() {
		
		String existingProp = "";
		
		if (m_existingIU != null) {
			// Properties.txt of the earlier install, the file C4WSUtils.updatePropertiesFile
			// writes.
			existingProp = m_existingIU.getDir() + File.separator + "Properties.txt";
		}
		
		// Folder a relative certificate folder is joined to: <install dir>/<unit key>/config.
		String configLocation = m_support.substitute( "INSTALLER_USER_INSTALL_DIR" ) + File.separator + m_iu.getKey() + File.separator + "config";
		
		m_properties.clear();

		// Defaults come from the earlier install only when that unit exists and its Properties.txt
		// is on disk; otherwise the C4WS_ variables are used.
		if (m_existingIU != null && new File(existingProp).exists()) {
			
	        Properties propsMap = C4WSProperties.definePropertiesMap();
	        
	        Enumeration <?> keys = propsMap.propertyNames();
	        Props[] props = Props.values();        
	        
	        while (keys.hasMoreElements()) {

				String key = (String) keys.nextElement();
				String propName = (String) propsMap.get(key);
				String value = "";

				for (Props propEnum : props) {

					String name = propEnum.name();
					
					// Only map entries whose variable is C4WS_ plus a Props name match, so
					// config_dir and webserver are never read here.
					if( ("C4WS_" + name).equals(propName) ) {
						
			        	try
			        	{
			        		value = GeneralUtils.readPropertyFromFile( key, existingProp );
			        		
    			    		// Construct full certfolder path
    						if( name.equals( "CERTFOLDER" ) && value.equals( m_support.substitute( C4WSProperties.CERTFOLDER) ) )
    							value = configLocation + File.separator + value;
			        	}	        	
			        	catch (IOException e) 
			        	{
			        		// A failed read is logged at level 30 and the entry is stored as an
			        		// empty string.
			        		LogFile.Log( e.getMessage(), 30, e.getStackTrace() );
			        	}		        

			        	m_properties.put( name, value );
					} 
				} // for(Props
			} // while (keys
		}
		else 
		{
			Props[] props = Props.values();

			for (Props propEnum : props) {

				String name = propEnum.name();
				String value = m_support.substitute("C4WS_" + name);

				// Construct full certfolder path
				if( name.equals( "CERTFOLDER" ) ) 
					value = configLocation + File.separator + m_support.substitute( C4WSProperties.CERTFOLDER);
				
				m_properties.put( name, value );
			}
		}
	}
	
	private void updateFromCurrent() {
		
		m_properties.clear();
		
		String value = "";
		
        Props[] props = Props.values();
        
        for(Props propEnum : props ) {
        	
			String name = propEnum.name();
			// Reads C4WS_U_CERTFOLDER, C4WS_U_USERSTORE and C4WS_U_TRUSTSTORE, the variables
			// okToContinue sets.
			value = m_support.substitute( C4WSProperties.U_ + name);
			m_properties.put(name, value );
		}
	}
	
	private void updateComponents() {
		
		for( Props propEnum : Props.values() ) {
			
			// Uses the enum ordinal as the m_comps index, so the Props order must stay the same as
			// the order getComps adds the fields.
			Component comp = (Component) m_comps.elementAt( propEnum.ordinal()); 

			if( comp instanceof JTextField)
				((JTextField) comp).setText(m_properties.get(propEnum.name() ));
		}
	}
	
	private enum Props {
		CERTFOLDER,
		USERSTORE,
		TRUSTSTORE
	}
}
