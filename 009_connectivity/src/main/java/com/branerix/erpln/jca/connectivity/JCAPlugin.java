/*
 * Serves as the plugin singleton for ERPLN connectivity. start() configures log4j from a bundled
 * file, can mirror log output into an Eclipse console, and creates the connection factory with its
 * connection point file in the plugin state area. The public factory methods build BdeManager,
 * DllManager and BdeEventReceiver objects from connection specs. For a named connection point, the
 * spec is read from the stored preferences and follows a shared-with link. Every get* method uses
 * mConnectionFactory, which exists only after start(). Connections handed out for BDE calls and
 * event receivers are recorded and closed by stop().
 */
package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.connectivity.activation.ExternalActivationImpl;
import com.branerix.erpln.jca.ActivationSpecBDE;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.BdeEventReceiver;
import com.branerix.erpln.jca.bdeclient.BdeException;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPointProperties;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;
import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class JCAPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.branerix.erpln.jca.connectivity";

	private static Logger LOG = Logger.getLogger(JCAPlugin.class);

	/**
	 * Passed as the daemon options when the connection point has backend tracing set to true;
	 * otherwise the options are an empty string.
	 */
	private static final String TRACEOPTION      = "-trace";

	/**
	 * Set by the constructor and cleared in stop(), so getDefault and the static helpers that
	 * dereference it work only while the plugin is running.
	 */
	private static JCAPlugin sPlugin;
	/**
	 * Holds the connections created by both getBdeManager variants and by getBdeEventReceiver;
	 * stop() closes each entry.
	 */
	private Vector<Connection> mOpenConnections;
	/**
	 * Null until start() runs.
	 */
	private ConnectionFactoryImpl mConnectionFactory;

  private MessageConsole mConsole = null;
  
	public static JCAPlugin getDefault(){
		return sPlugin;
	}
  
  public JCAPlugin() {
  	sPlugin = this;
  	mOpenConnections = new Vector<Connection>();
  }
  
	public void start(BundleContext context) throws Exception{
		
	  Bundle bundle = context.getBundle();
	  // The log4j configuration is loaded before the first LOG.info and before super.start, so the
	  // startup messages already use the bundled settings.
	  URL url = FileLocator.find(bundle, new Path("log4j.xml"), null);
	  DOMConfigurator.configure(url);
	  addLog4jConsoleAppender();
	  
		LOG.info("start()");
		super.start(context);

		IPath path = getStateLocation();
		path = path.append("connectionpoints.xml");
		
		String configPath = path.toOSString();
		LOG.info("configpath: " +  configPath);
		
		// The factory is told where connectionpoints.xml lives in this plugin's state location,
		// obtained after super.start has run.
		mConnectionFactory = new ConnectionFactoryImpl(new ExternalActivationImpl());
		mConnectionFactory.setLocation(configPath);
	}

	
  public void addLog4jConsoleAppender() {
	    String  console_logging = System.getProperty("CONSOLE_LOGGING");
	   
	    // Console mirroring happens only when the system property CONSOLE_LOGGING equals "ON",
	    // ignoring case; a missing or different value returns without touching the console.
	    if (!"ON".equalsIgnoreCase(console_logging)) {
			  return;
		  }

	    // Repeated calls reuse the same MessageConsole instead of creating another one.
	    if(mConsole==null){
	      mConsole = new MessageConsole("Infor ERPLN Connectivity log", null);
	    }

	    mConsole.activate();
            		 
	    ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { mConsole });

	    MessageConsoleStream stream = mConsole.newMessageStream();
	    WriterAppender appender = null;
	    try {
	      PatternLayout layout = new PatternLayout();
	      // Gives a time of day, a level padded to five characters, the last segment of the logger
	      // name, then the message.
	      String conversionPattern = "%d{ABSOLUTE} %-5p [%c{1}] %m%n";     
	      layout.setConversionPattern(conversionPattern);
	      appender = new WriterAppender(layout, stream);
	    }
	    catch(Exception e) {
	      LOG.error("error occured during adding of WriterAppender, cause " + e.getMessage());
	    }

	    // Attaching the appender to the root logger makes output from every logger under log4j's
	    // default additivity appear in the console.
	    Logger logger = LogManager.getRootLogger();
	    logger.addAppender(appender);
	  }
	
	public void stop(BundleContext context) throws Exception {

		LOG.info("stop()");
		// Close failures are swallowed so that one bad connection does not stop the rest from
		// closing; the singleton is cleared afterwards.
		for(int i=0; i<mOpenConnections.size(); i++){
			Connection connection = mOpenConnections.get(i);
			try{
				connection.close();
			}
			catch(ResourceException e){}
		}
		sPlugin = null;	    
	    super.stop(context);	    
	}
	
		
	/**
	 * Constructs a new BdeManager object with the specified connectionPoint.
	 * 
	 * @param iConnectionPointName
	 * @return BdeManager
	 */
	public BdeManager getBdeManager(String iConnectionPointName)  
	throws BdeException
	{
		// Builds the spec from the stored preferences for this point; a ResourceException from the
		// factory is rethrown as a BdeException.
		ConnectionSpecImpl spec = getConnectionSpec(iConnectionPointName);
		
		try {
			Connection connection = 
				mConnectionFactory.getConnection(spec);
			// The connection is recorded so stop() closes it even if the caller never closes the
			// BdeManager.
			mOpenConnections.add(connection);
			JcaBdeManager jcaBdeManager = new JcaBdeManager(connection);
			return new BdeManager(jcaBdeManager, iConnectionPointName);
		} catch (ResourceException e) {
			throw new BdeException("Connection creation failed", e);
		}
	}

	/**
	 * Constructs a new DllManager object with the specified connectionPoint.
	 * 
	 * @param iConnectionPointName
	 * @return DllManager
	 */
	public DllManager getDllManager(String iConnectionPointName)  
	throws Exception
	{
		ConnectionSpecImpl spec = getConnectionSpec(iConnectionPointName);

		try {
			Connection connection = 
				mConnectionFactory.getConnection(spec);
			// Unlike the BDE path, this connection is not added to mOpenConnections; it is
			// released through DllManager.closeConnection.
			return new DllManager(connection, iConnectionPointName);
		} catch (ResourceException e) {
			throw new Exception("Connection creation failed", e);
		}
	}	
	
	/**
	 * 
	 * @param iActivationType
	 * @param iHostName
	 * @param iConnectionPort
	 * @param iUser
	 * @param iPassword
	 * @param iBse
	 * @param iCompany
	 * @param iBshell
	 * @return jca bde manager
	 * @throws BdeException
	 */
	public BdeManager getBdeManager(String iActivationType, 
										String iHostName, 
										int iConnectionPort,
										String iUser,
										String iPassword,
										String iBse,
										int iCompany,
										String iBshell)
	throws BdeException
	{
		// Environment and daemon options are empty here, and the company is used both as the spec
		// company and as the BDE manager company.
		ConnectionSpecImpl spec = new ConnectionSpecImpl(iHostName, 
		    iActivationType,
			iConnectionPort,
			iBse,
			iBshell,
			"",
			"",
			iCompany);

		// user
		spec.setUser(iUser);
		//password
		spec.setPassword(iPassword);						

		try {
			spec.setBdeManagerCompany(iCompany);
		} catch (NumberFormatException nfe) {} //continue
		try {
			// Fixed settings are applied for ad hoc connections: one connection, maxReferences -1
			// and timer delay 0.
			spec.setMaxConnections(1);
		} catch (NumberFormatException nfe) {} //continue
		try {			
			spec.setMaxReferences(-1);
		} catch (NumberFormatException nfe) {} //continue
		try {
			spec.setTimerDelay(0);
		} catch (NumberFormatException nfe) {} //continue
		
		try {
			Connection connection = 
				mConnectionFactory.getConnection(spec);
			mOpenConnections.add(connection);
			JcaBdeManager jcaBdeManager = new JcaBdeManager(connection);
			// No connection point is involved, so the manager reports an empty connection point
			// name.
			return new BdeManager(jcaBdeManager, "");
		} catch (ResourceException e) {
			throw new BdeException("Connection creation failed", e);
		}		
	}
		
	//--------------------- helper methods ---------------------------
	private String getActivationType(ConnectionPointProperties props) {
		String activationType = props.getActivationType();
		// A "BW" activation type, in any case, becomes "EA:" plus the point name, so "bw" on point
		// "dev" gives "EA:dev"; any other type passes through unchanged.
		if(activationType.equalsIgnoreCase("BW")) {
			return "EA:" + props.getName();
		}else {
			return activationType;
		}
	}
	
	private int getPort(ConnectionPointProperties props) {
		try {
			// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
			// so a value such as "70x" yields -1.
			return Integer.parseInt(props.getPort());
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	private String getDaemonOptions(ConnectionPointProperties props) {
		if(props.getTraceBackend().equalsIgnoreCase("true")){
			return TRACEOPTION;
		}else {
			return "";
		}
	}
	
	private int getCompany(ConnectionPointProperties props) {
		try {
			return Integer.parseInt(props.getCompany());
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	public static Image getImage(String string) {
		// Each call creates a new SWT Image, which the caller must dispose.
		return getImageDescriptor(string).createImage();		
	}

	public static ImageDescriptor getImageDescriptor(String name) {
		// Icons are resolved relative to the bundle root, so "run.gif" is looked up at
		// icons/run.gif.
		String iconPath = "icons/";
	  try {
	    URL installURL =
	      sPlugin.getBundle().getEntry("/");
	    URL url = new URL(installURL, iconPath + name);
	    return ImageDescriptor.createFromURL(url);
	  }
	  catch (MalformedURLException e) {
	    // should not happen
	    return ImageDescriptor.getMissingImageDescriptor();
	  }
	}

	/**
	 * Creates and returns a new ConnectionSpecImpl based on the name of a connectionpoint.
	 * The connection point is looked up in the prefernce store.
	 * 
	 * @param iConnectionPointName
	 * @return ConnectionSpecImpl
	 */
	private ConnectionSpecImpl getConnectionSpec(String iConnectionPointName){
		ConnectionPreferenceManager cpm = 
			new  ConnectionPreferenceManager();
		ConnectionPointProperties props =  cpm.getConnectionPointProperties(iConnectionPointName);
			
		// The company is captured before props may be replaced. A shared point therefore keeps its
		// own BDE manager company, while host, port, user and the other settings come from the
		// point it is shared with.
		boolean isShared = props.hasSharedWith();
		String bdeManagerCompany = props.getCompany();
		if(isShared) {
			props = cpm.getConnectionPointProperties(props.getSharedWith());
		}
		
		ConnectionSpecImpl spec = new ConnectionSpecImpl(
			props.getHostName(),
			getActivationType(props),
			getPort(props),
			props.getBse(),
			props.getBshell(),
			props.getEnvironment(),
			getDaemonOptions(props),
			getCompany(props));

		// user
		spec.setUser(props.getUser());
		//password
		spec.setPassword(props.getPassword());
		//bdeManagerCompany
		try {
			// Each setting that fails to parse, including a null value, is skipped and leaves the
			// spec's default.
			spec.setBdeManagerCompany(Integer.parseInt(bdeManagerCompany));
		} catch (NumberFormatException nfe) {} //continue

		//maxconnections
		try {
			spec.setMaxConnections(Integer.parseInt(props.getMaxConnections()));
		} catch (NumberFormatException nfe) {} //continue
		//maxReferences
		try {			
			spec.setMaxReferences(Integer.parseInt(props.getMaxReferences()));
		} catch (NumberFormatException nfe) {} //continue
		//timerdelay
		try {
			spec.setTimerDelay(Integer.parseInt(props.getTimerDelay()));
		} catch (NumberFormatException nfe) {} //continue
		return spec;
	}
	
	/**
	 * Creates a bdeEventReceiver for the supplied port 
	 * 
	 * @param portNumber portnumber for the bdeEventreceiver
	 * @return the BdeEventReceiver
	 * @throws BdeException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public BdeEventReceiver getBdeEventReceiver(int portNumber)  
	throws BdeException
	{
		// The BDE activation spec carries only the port; the factory's connection is cast to
		// ConnectionImpl for the BdeEventReceiver constructor.
		ActivationSpecBDE spec = new ActivationSpecBDE();
		spec.setPort(portNumber);

		try {			
			ConnectionImpl connection = (ConnectionImpl)mConnectionFactory.getConnection(spec);
			// stored through the raw list so it gets closed on stop()
			((Vector) mOpenConnections).add(connection);
			return new BdeEventReceiver(connection);
		} catch (ResourceException e) {
			throw new BdeException("BdeEventReceiver creation failed", e);
		}
	}
	
	
	public ConnectionPointsManager getConnectionPointsManager() {
		// Delegates to the factory, so start() must have run first.
		return mConnectionFactory.getConnectionPointsManager();
	}
	//----------- methods added for help ---------------
	public static String getAbsolutePath(){


		URL installUrl  = sPlugin.getBundle().getEntry("/");
		URL resolvedUrl = null;
		try {
			resolvedUrl = FileLocator.resolve(installUrl);
		}
		catch (IOException e) {
			LOG.error(e);
		}
		// The bundle root URL is resolved to a local URL whose path becomes an OS path string.
		String path  = resolvedUrl.getPath();
		IPath thePath = new Path(path);
		IPath absolute = thePath.makeAbsolute();
		String absolutePath = absolute.toOSString();
		// Drops the first character of the absolute path, so "/opt/app/" becomes "opt/app/" on a
		// system using slash separators.
		absolutePath = absolutePath.substring(1);

		return absolutePath;
	}
	
	/**
	 * @return the connection factory of this plugin
	 */
	public ConnectionFactoryImpl getConnectionFactory() {
		return mConnectionFactory;
	}
}
