/*
 * Installer wizard panel with a single directory field for the data folder. skip() caches the
 * chosen web server, the install directory and the current unit, which getDefaultFolder uses to
 * read a "dataFolder" context parameter from the deployed JBoss web.xml or from Tomcat. Otherwise
 * it falls back to an OS-specific installer variable. On continue, the trimmed field text is
 * stored in C4WS_U_DATA_FOLDER and written to the silent-install properties.
 */
package com.branerix.install.c4ws;

import com.branerix.install.actions.SilentAction;
import com.branerix.install.base.BaseFolderPanel;
import com.branerix.install.jboss.JBossAdapterAction;
import com.branerix.install.tomcat.TomcatAdapterAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.LogFile;
import com.branerix.install.webserver.WebserverSelection;

import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;

public class DataFolderPanel extends BaseFolderPanel
{
    /**
     * getLabels fills only index 0, so this count must stay at least 1.
     */
    private int m_NumDirs = 1;
    private String m_dir = "";
    private String m_defaultDir ="";
    private String m_webServer = "";
    private String m_DestinationDirectory = "";
    private InstallableUnit m_iu;
    private static final long serialVersionUID = 1L;
    
    /**
     * Never hides the panel; it runs to capture the state that getDefaultFolder reads, and before
     * it runs m_webServer is empty, so only the OS default applies.
     */
    public boolean skip()
    {
    	m_webServer = WebserverSelection.GetSelectedWebserver(m_support);
    	m_DestinationDirectory = m_support.substitute("INSTALLER_USER_INSTALL_DIR");
    	m_iu = m_support.getCurrentIU();
    	return false;
    }

	@Override
	protected String[] getLabels()
	{
		String tmp = InstallerUtils.getLabel(m_support, "L_DATA_FOLDER");
		String[] labels = new String[m_NumDirs];

		tmp = "<html>"+GeneralUtils.getHTMLText(tmp, "#303000", InstallerUtils.GENFONTFACE, InstallerUtils.LARGE, true, false, false);
		labels[0] = tmp+"</html>";

		return labels;
	}

	@Override
	protected String getTopPanelText()
	{
		return "";
	}

	@Override
	protected String getBottomPanelText()
	{
		return "";
	}

	@Override
	public String getTitle()
	{
		return InstallerUtils.getLabel(m_support, "L_DATA_FOLDER_TITLE");
	}

	@Override
	public boolean okToContinue()
	{
		// The text is saved unvalidated; an empty value is replaced by the default on a later
		// getFolders call.
		m_dir = m_tf[0].getText().trim(); // user select one or empty string
		writeData();
		return true;
	}

	protected void writeData()
	{
		Hashtable<String,String> silent_props = new Hashtable<String,String>();

		// Setting both the variable and the silent properties lets a silent run reuse this choice.
		m_support.setVariable("C4WS_U_DATA_FOLDER", m_dir);
		silent_props.put("C4WS_U_DATA_FOLDER", m_dir);

		SilentAction.writeSilentProperties(m_support, silent_props);
	}

	/**
	 * @return true if allowed
	 * */
	@Override
	public boolean okToGoPrevious()
	{
		return true;
	}

	public DataFolderPanel()
	{
	}

	@Override
	protected Vector<String> getFolders() throws Exception
	{
		// An empty selection, as on first display, is replaced by the default folder.
		if(m_dir.equals(""))
		{
			m_dir = getDefaultFolder(0);
		}

		Vector<String> v=new Vector<String>();
		v.addElement(m_dir);
		return v;
	}

	@Override
	protected String getCurrentFolder(int nTextField)
	{
		String curDir;
		String dir = "";

		curDir = m_support.substitute("C4WS_U_DATA_FOLDER");
			
		
		// A previously stored user choice wins over the OS default.
		if(curDir.isEmpty())
		{
			if(GeneralUtils.isWindows()) // get the default dir
			{	
				dir = m_support.substitute("C4WS_DATA_FOLDER_WINDOWS");
			} else {
				dir = m_support.substitute("C4WS_DATA_FOLDER_UNIX");
			}
		} else {
			dir = curDir;
		}
		
		return dir;
	}

	@Override
	protected String getDefaultFolder(int nTextField)
	{
		if(m_webServer.equals("WEBSERVER_JBOSS")) {
			try {
				// With install dir D and unit key K this reads D/K/web/K.war/WEB-INF/web.xml.
				m_defaultDir = JBossAdapterAction.getContextParam(m_DestinationDirectory + File.separator + m_iu.getKey() + File.separator + "web" + File.separator + m_iu.getKey() + ".war" + File.separator + "WEB-INF" + File.separator + "web.xml", "dataFolder");
			}
			catch (Exception e) {
				// On failure the error is logged at level 30 and m_defaultDir keeps its earlier
				// value, which starts empty.
				LogFile.Log(e.getMessage(), 30);
			}
		} else if(m_webServer.equals("WEBSERVER_TOMCAT")) {
			try {
				m_defaultDir = TomcatAdapterAction.getContextParam(m_support, "dataFolder");
			}
			catch (Exception e) {
				LogFile.Log(e.getMessage(), 30);
			}
		}

		String dir = "";
		if (GeneralUtils.isWindows())
			dir = m_support.substitute("C4WS_DATA_FOLDER_WINDOWS");
		else
			dir = m_support.substitute("C4WS_DATA_FOLDER_UNIX");
		
		// A non-empty context parameter, even one found on an earlier call, overrides the OS
		// default.
		if(!m_defaultDir.equals("")) {
			dir = m_defaultDir;
		}
		return dir;
	}

	@Override
	protected String getSelectedItem(int nTextField)
	{
		return "";
	}

	@Override
	protected int getSelectionMode(int nTextField)
	{
		// The chooser lets the user pick only directories.
		return JFileChooser.DIRECTORIES_ONLY;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Nothing to do here
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Nothing to do here
	}
}
