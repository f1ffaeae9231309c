/*
 * Sets up and tears down the web application's shared runtime state for its SOAP endpoints.
 * contextInitialized publishes the pieces that other code reads through ServletContext attributes:
 * the BSHELL connection map, a Timer, the datafile cache, the properties manager, the connection
 * factory and the WSServletDelegate. Along the way it configures log4j, starts a watchdog on the
 * log4j file, and parses the deployment descriptor into ServletAdapters. reload repeats only the
 * descriptor parsing and hands the new adapters to the delegate that contextInitialized created.
 * contextDestroyed reads the same attributes back and releases them, so it depends on
 * initialization having stored them.
 */
package com.branerix.erpln.soap.servlet;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.c4ws.util.MigrationUtil;
import com.branerix.erpln.utils.oauth10.Authenticator;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.ir.connector.caching.RetentionMap;
import com.branerix.erpln.ir.connector.connection.RetentionCacheChecker;
import com.branerix.erpln.ir.connector.reportserver.cognos.CognosReportServer;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.soap.AdditionalSettings;
import com.branerix.erpln.soap.DeploymentDescriptor;
import com.branerix.erpln.soap.boi.BoiExplorer;
import com.sun.istack.NotNull;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.resources.WsservletMessages;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.config.Configurator;
import org.owasp.esapi.ESAPI;

/**
 * The three attribute-listener callbacks are empty; only the context lifecycle callbacks do work.
 */
public final class WSServletContextListener implements ServletContextAttributeListener, ServletContextListener {

	/**
	 * Set in contextInitialized and reused by reload; it stays null if initialization fails before
	 * the descriptor is parsed.
	 */
	private WSServletDelegate delegate;
	private ConnectionFactoryImpl connectionFactory;
	/**
	 * Captured in contextInitialized; contextDestroyed reads all of its shared objects back
	 * through this reference.
	 */
	private ServletContext context;
	/**
	 * Stays null when the log4j location cannot be turned into a watchable file.
	 */
	private Thread fileChangeWatchdog;

	private static final String CONNECTIONPOINTSFILE = "connectionpoints.xml";
	public static final String CONNECTION_FACTORY = "com.branerix.erpln.soap.connectionFactory";
	public static final String SERVLET_CONTEXT_LISTENER = "com.branerix.erpln.soap.servlet.contextListener";
	public static final String C4WS_PROPERTIES_MANAGER = "com.branerix.erpln.c4ws.util.C4WSPropertiesManager";
	public static final String OAUTH1_AUTHENTICATOR = "com.branerix.erpln.util.oauth.Authenticator";

	private static final String LOG4J_CONFIG_LOCATION = "log4jConfigLocation";

	private static final String DTD_RESOURCE = "/WEB-INF/log4j.dtd";
	private static final String TEMPLATE_RESOURCE = "log4jtemplate.xml";
	private static final String LOG4J_XML = "log4j.xml";
	private static final String LOG4J_DTD = "log4j.dtd";
	private static final String UTF_8 = "UTF-8";
	/**
	 * Token in the bundled log4j template that copyLog4jConfigFiles replaces with the value of
	 * defaultLogFileDir.
	 */
	private static final String LOGDIR_PLACEHOLDER = "##LOGDIR##";

	private static final String JAXWS_RI_RUNTIME = "/WEB-INF/sun-jaxws.xml";

	public WSServletContextListener() {
	}

	@Override
	public void attributeAdded(ServletContextAttributeEvent event) {
	}

	@Override
	public void attributeRemoved(ServletContextAttributeEvent event) {
	}

	@Override
	public void attributeReplaced(ServletContextAttributeEvent event) {
	}

	/**
	 * Teardown order: stop both file watchdogs, cancel the timer, close and remove each pooled
	 * connection, purge temporary datafiles, then destroy the delegate and the connection factory.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (fileChangeWatchdog != null)
			fileChangeWatchdog.interrupt();
		C4WSPropertiesManager propManager = (C4WSPropertiesManager) context.getAttribute(C4WS_PROPERTIES_MANAGER);
		propManager.stopFileChangeWatchdog();

		// The cast matches the Hashtable stored under this key in contextInitialized.
		@SuppressWarnings({ "unchecked" }) final Map<String, ConnectionImpl> bshellConnections = (Hashtable<String, ConnectionImpl>) context.getAttribute("bshellConnections");
		Timer timer = (Timer) context.getAttribute("scheduledTasks");
		final String destinationLocation = (String) context.getAttribute("com.branerix.erpln.ir.dataFolder");

		// Once cancel returns, the timer starts no further scheduled task, so none begins while
		// the pooled connections below are being closed.
		timer.cancel();
		logger.info("IsAliveTask timer cancelled.");

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Going to destroy " + bshellConnections.size() + " connections from BSHELL connectionpool!");
		}
		int count = 0;
		Iterator<Map.Entry<String, ConnectionImpl>> i = bshellConnections.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, ConnectionImpl> entry = i.next();
			count++;
			// Before logging, the key is stripped of CR/LF and checked against the ESAPI
			// "JCAConnectionID" rule (at most 1000 characters, not empty). If the check fails, the
			// entry's 1-based position is logged in its place; for example, a failing third entry
			// logs "Connection '3' closed.".
			String connectionName = removeCRLF(entry.getKey());
			if(!ESAPI.validator().isValidInput("Connection name", connectionName, "JCAConnectionID", 1000, false)) {
				connectionName = String.valueOf(count);
			}
			try {
				entry.getValue().close();
				logger.info(String.format("Connection '%s' closed.", connectionName));
			} catch (ResourceException re) {
				// A failed close is only logged, and the entry is still removed by the next line.
				logger.log(Level.SEVERE, String.format("Unable to close connection '%s'.", connectionName), re);
			}
			// Removing through the iterator avoids a ConcurrentModificationException and leaves
			// the shared map empty afterwards.
			i.remove();
		}

		final RetentionMap<String,Datafile> dataFileCache = (RetentionMap<String,Datafile>) context.getAttribute("datafiles");
		final RetentionCacheChecker rcc = new RetentionCacheChecker(dataFileCache,destinationLocation);
		// Need to clean temporary objects
		try {
			// Any failure here is swallowed, so the delegate and the factory below are still
			// destroyed.
			rcc.cleanTemporaryObjects(0);
		} catch (Exception e) {

		}

		// Both may still be null when contextInitialized failed before creating them.
		if (delegate != null)
			delegate.destroy();
		if (connectionFactory != null)
			connectionFactory.destroy();

		if (logger.isLoggable(Level.INFO)) {
			logger.info(WsservletMessages.LISTENER_INFO_DESTROY());
		}
	}

	/**
	 * Deletes every carriage return and line feed rather than replacing them; for example,
	 * "a\r\nb" becomes "ab".
	 */
	private String removeCRLF(String str) {
		return StringUtils.replaceChars(str, "\r\n", "");
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		if (logger.isLoggable(Level.INFO)) {
			logger.info(WsservletMessages.LISTENER_INFO_INITIALIZE());
		}
		System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");

		context = event.getServletContext();

		// Provide the ServletContext to all WS components.
		ServletUtils.init(context);

		// create connection-pool for the BSHELL clients.
		context.setAttribute("bshellConnections", new Hashtable<String, ConnectionImpl>());
		// new Timer() starts a non-daemon background thread, and the timer.cancel call in
		// contextDestroyed is what stops it.
		context.setAttribute("scheduledTasks", new Timer());
		logger.info("Created the BSHELL connectionpool!");

		// create the temp datafile cache.
		context.setAttribute("datafiles", new RetentionMap<String, Datafile>());
		logger.info("Created the datafile cache!");

		// Save a reference back to this servlet context listener
		context.setAttribute(WSServletContextListener.SERVLET_CONTEXT_LISTENER, this);

		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		// fall back to this class's loader when there is no context classloader
		if (classLoader == null)
			classLoader = getClass().getClassLoader();

		// Passed to the descriptor parser so that the JAX-WS runtime can look up the
		// ServletContext and Module through getSPI.
		ServletContainer container = new ServletContainer(context);

		try {

			// c4ws property manager
			C4WSPropertiesManager propManager = new C4WSPropertiesManager(context);
			context.setAttribute(C4WS_PROPERTIES_MANAGER, propManager);
			// Properties are read only after this refresh, so c4wsProperties and
			// CognosReportServer see the current values.
			propManager.updateProperties();
			CognosReportServer.setPropManager(propManager);

			C4WSProperties c4wsProperties = propManager.getProperties();

			// setup logging
			String log4jConfigLocation = context.getInitParameter(LOG4J_CONFIG_LOCATION);
			// Without an init parameter the default is used; its files are copied first so that
			// a log4j.xml is found.
			if (log4jConfigLocation == null) {
				logger.info("No 'log4jConfigLocation' init-parameter found -- using default value.");
				// Example: a config folder of "/opt/cfg" yields "file:/opt/cfg/log4j.xml".
				log4jConfigLocation = new File(c4wsProperties.getConfigFolder(), LOG4J_XML).toURI().toString();
				copyLog4jConfigFiles(c4wsProperties.getConfigFolder());
			}
			try {
				Configurator.reconfigure(new URI(log4jConfigLocation));
			} catch (Exception ex) {
				// ignore error -- failure to initialize logging shouldn't prevent the app from starting.
			}
			// Applied, stored and watched in both cases, whether the location came from the init
			// parameter or the default.
			context.setAttribute(LOG4J_CONFIG_LOCATION, log4jConfigLocation);
			// The location stored in the attribute is the one the watchdog polls.
			monitorLogConfiguration(log4jConfigLocation);

			// endpoints from deployment descriptor
			DeploymentDescriptor desc = new DeploymentDescriptor(context);
			String filename = desc.getFilename();
			// Runs before parsing, so any exception it throws ends startup in the catch below.
			desc.checkWSDL();

			// Construction is retried, because the helper below allows up to ten failures before
			// giving up.
			DeploymentDescriptorParser<ServletAdapter> parser = createDeploymentDescriptorParser(classLoader, new ServletResourceLoader(context), container, new ServletAdapterList());

			InputStream is = new FileInputStream(filename);
			final List<ServletAdapter> adapters = parser.parse(filename, is);
			// Published as a context attribute so the request-handling side can find the delegate;
			// the catch block removes it again if any later step fails.
			delegate = new WSServletDelegate(adapters, context);
			context.setAttribute("com.sun.xml.ws.server.http.servletDelegate", delegate);
			/**
			 * Only if not cloudenabled use the BOI-Explorer.
			 **/
			if (!c4wsProperties.isCloudEnabled()) {
				// BOI-Explorer
				BoiExplorer boiExplorer = BoiExplorer.getInstance();
				boiExplorer.initialize(context);
			}

			connectionFactory = new ConnectionFactoryImpl();

			// If there is a folder specified in the properties, use that as the config-folder
			// If there's no config-folder specified, then use the context default ('/WEB-INF')
			String configLocation = c4wsProperties.getConfigFolder();
			if (configLocation == null) {
				configLocation = context.getRealPath("/WEB-INF");
			}
			// Ensures a trailing separator; for example, "/opt/app/WEB-INF" becomes
			// "/opt/app/WEB-INF/".
			if (!configLocation.endsWith(File.separator)) {
				configLocation += File.separator;
			}

			context.setAttribute(CONNECTION_FACTORY, connectionFactory);

			AdditionalSettings.initialize(configLocation);
			String storePath = c4wsProperties.getKeyStorePath();
			String storePassword = c4wsProperties.getKeyStorePassword();
			// The same store and password serve as both keystore and truststore. Nothing is set
			// when no path can be had (the default is keystores/ln-ui.jks beside the lnuiProperties file).
			if (storePath != null) {
				connectionFactory.setKeyStore(storePath, storePassword);
				connectionFactory.setTrustStore(storePath, storePassword);
			}

			String consumerKey = c4wsProperties.getConsumerKey();
			// An authenticator is stored only when a consumer key is configured; the secret is
			// passed exactly as returned.
			if (consumerKey != null) {
				context.setAttribute(OAUTH1_AUTHENTICATOR, Authenticator.getInstance(consumerKey, c4wsProperties.getConsumerSecret()));
			}

			// migrate the connectionpoints
			MigrationUtil.migrateConnectionpoints(propManager);
		} catch (Throwable e) {
			// Catching Throwable turns any startup failure, including an Error, into a logged
			// WSServletException, so the container sees that the listener failed.
			logger.log(Level.SEVERE, WsservletMessages.LISTENER_PARSING_FAILED(e), e);
			context.removeAttribute("com.sun.xml.ws.server.http.servletDelegate");
			throw new WSServletException("listener.parsingFailed", e);
		}
	}

	/**
	 * Polls the file's lastModified every 60 s on a daemon thread and reconfigures log4j when the
	 * value grows. A file that is missing at start reads as 0, so creating the file later triggers
	 * a reload.
	 */
	private void monitorLogConfiguration(final String log4jConfigLocation) {
		try {
			// File(URI) accepts only absolute file: URIs; any other location is not watched.
			final File configFile = new File(new URI(log4jConfigLocation));
			// Poll interval in milliseconds, which is 60 seconds.
			final long CHECK_INTERVAL = 60000;

			fileChangeWatchdog = new Thread("Log4jConfigFileWatchdog") {
				@Override
				public void run() {
					long lastModifiedTime = configFile.lastModified();
					for (; ; ) {
						long modified = configFile.lastModified();
						if (modified > lastModifiedTime) {
							logger.log(Level.INFO, "Log4j config file has changed -- Reloading");
							Configurator.reconfigure(configFile.toURI());
							lastModifiedTime = modified;
						}

						try {
							Thread.sleep(CHECK_INTERVAL);
						} catch (InterruptedException ex) {
							// The interrupt from contextDestroyed ends the loop. If it arrives
							// during a reconfigure, the flag stays set and the next sleep throws
							// at once.
							break;
						}
					}
				}
			};
			// A daemon thread does not keep the JVM alive at shutdown.
			fileChangeWatchdog.setDaemon(true);
			fileChangeWatchdog.start();
		} catch (URISyntaxException | IllegalArgumentException e) {
			logger.log(Level.SEVERE, "Log4j config file is not being watched for changes.");
		}
	}

	/**
	 * Reparses the deployment descriptor with the same steps as startup, without checkWSDL,
	 * properties or logging, and swaps the resulting adapters into the existing delegate. It
	 * therefore requires contextInitialized to have created the delegate.
	 */
	public void reload(ServletContext context) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		// fall back to this class's loader when there is no context classloader
		if (classLoader == null)
			classLoader = getClass().getClassLoader();

		ServletContainer container = new ServletContainer(context);

		try {
			DeploymentDescriptor desc = new DeploymentDescriptor(context);
			String filename = desc.getFilename();
			DeploymentDescriptorParser<ServletAdapter> parser = createDeploymentDescriptorParser(classLoader, new ServletResourceLoader(context), container, new ServletAdapterList());
			InputStream is = new FileInputStream(filename);
			final List<ServletAdapter> adapters = parser.parse(filename, is);
			delegate.reloadAdapters(adapters);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, WsservletMessages.LISTENER_PARSING_FAILED(e), e);
			// Only the context attribute is removed; the delegate field keeps its earlier
			// adapters.
			context.removeAttribute("com.sun.xml.ws.server.http.servletDelegate");
			throw new WSServletException("listener.parsingFailed", e);
		}
	}

	/**
	 * Tries the constructor up to 10 times, sleeping 1 s after each failure, so it waits roughly
	 * 10 s at most. An interrupted sleep just continues the loop; the attempt has already been
	 * counted, so the loop still ends.
	 */
	private DeploymentDescriptorParser<ServletAdapter> createDeploymentDescriptorParser(ClassLoader classLoader, ServletResourceLoader resourceLoader, ServletContainer container, ServletAdapterList servletAdapterList) throws Exception {
		DeploymentDescriptorParser<ServletAdapter> parser = null;
		int remainingAttempts = 10;

		while (parser == null && remainingAttempts > 0) {
			try {
				parser = new DeploymentDescriptorParser<ServletAdapter>(classLoader, resourceLoader, container, servletAdapterList);
			} catch (Exception ex) {
				remainingAttempts--;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException iex) {
					continue;
				}
			}
		}

		// Null here means all ten attempts threw.
		if (parser == null) {
			throw new Exception("Unable to instantiate a DeploymentDescriptorParser");
		} else {
			return parser;
		}
	}

	/**
	 * Copies the log4j.dtd and an initial log4j.xml to the configuration folder,
	 * if either of the files does not already exist in the configuration folder.
	 *
	 * @param destinationFolder is the folder to copy the files to
	 */
	private void copyLog4jConfigFiles(String destinationFolder) {
		// The DTD comes from the web application's resources, while the template is resolved
		// relative to this class's package. Existing files are never overwritten, and a missing
		// resource is skipped without a message.
		File dtdFile = new File(destinationFolder, LOG4J_DTD);

		if (!dtdFile.exists()) {
			try (InputStream source = context.getResourceAsStream(DTD_RESOURCE)) {
				if (source != null) {
					FileUtils.copyInputStreamToFile(source, dtdFile);
					logger.info("Copied '" + LOG4J_DTD + "' to configuration folder.");
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Unable to copy '" + LOG4J_DTD + "' file.", ex);
			}
		}

		File xmlFile = new File(destinationFolder, LOG4J_XML);

		if (!xmlFile.exists()) {
			try (InputStream inputStream = getClass().getResourceAsStream(TEMPLATE_RESOURCE)) {
				if (inputStream != null) {
					String contents = IOUtils.toString(inputStream, UTF_8);
					// The inserted value is a log4j system-property lookup, so the directory is
					// resolved when log4j loads the file; under Tomcat it becomes
					// "${sys:catalina.base}/logs".
					contents = contents.replace(LOGDIR_PLACEHOLDER, defaultLogFileDir());
					FileUtils.writeStringToFile(xmlFile, contents, UTF_8);
					logger.info("Copied '" + LOG4J_XML + "' to configuration folder.");
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Unable to copy '" + LOG4J_XML + "' file.", ex);
			}
		}
	}

	/**
	 * Returns a lookup expression rather than a resolved path. If reading a property throws
	 * SecurityException, the temp-directory lookup is used.
	 */
	private String defaultLogFileDir() {
		// Prefer Tomcat's log directory, then JBoss's, otherwise the temp directory.
		try {
			if (System.getProperty("catalina.base") != null) {
				return "${sys:catalina.base}/logs";
			} else if (System.getProperty("jboss.server.log.dir") != null) {
				return "${sys:jboss.server.log.dir}";
			} else {
				return "${sys:java.io.tmpdir}";
			}
		} catch (SecurityException e) {
			return "${sys:java.io.tmpdir}";
		}
	}

	/**
	 * Minimal container for the descriptor parser. It answers getSPI only for ServletContext and
	 * Module, returns null for any other type, and gives each instance its own initially empty
	 * endpoint list.
	 */
	private static class ServletContainer extends Container {

		private final ServletContext servletContext;
		private final Module module;

		ServletContainer(ServletContext servletContext) {
			module = new Module() {

				private final List<BoundEndpoint> endpoints = new ArrayList<BoundEndpoint>();

				@NotNull
				@Override
				public List<BoundEndpoint> getBoundEndpoints() {
					return endpoints;
				}

			};
			this.servletContext = servletContext;
		}

		@Override
		public <T> T getSPI(Class<T> spiType) {
			if (spiType == ServletContext.class) {
				return spiType.cast(servletContext);
			}
			if (spiType == Module.class) {
				return spiType.cast(module);
			}
			return null;
		}
	}

	/**
	 * Uses the JAX-WS server HTTP logger name, so these messages share that logging category and
	 * its level settings.
	 */
	private static final Logger logger = Logger.getLogger("javax.enterprise.resource.webservices.jaxws.server.http");
}
