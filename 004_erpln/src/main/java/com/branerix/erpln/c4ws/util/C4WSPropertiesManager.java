package com.branerix.erpln.c4ws.util;

import java.io.File;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Management of read and write access to the C4WS Properties file.<br>
 * This class can even reload the properties on a file change if any.
 *
 *
 */
public class C4WSPropertiesManager {

	/**
	 * Milliseconds between checks, so an edited file is picked up within about one minute.
	 */
	protected static final long CHECK_INTERVAL = 60000;

	private static final String C4WS_PROPERTIES_XML = "c4wsProperties.xml";
	private static final String CONFIG_LOCATION = "configLocation";
	private static final String CONFIG_PATH = "ConfigPath";
	private static final String JNDI_ENV_CONFIG_LOCATION = "java:comp/env/configLocation";
	private static final String CONFIG_PROPERTY = "com.branerix.c4ws.configLocation";
	private static final Logger LOG = ESAPI.getLogger(C4WSPropertiesManager.class);

	private final ServletContext servletContext;
	private C4WSProperties properties;
	private File propertiesFile;
	private Thread fileChangeWatchdog;

	public C4WSPropertiesManager(ServletContext context) {
		this.servletContext = context;
		this.propertiesFile = findPropertiesFile();
		this.fileChangeWatchdog = new Thread("c4wsPropertiesFileWatchdog") {
			public void run() {
				// Starting below any real timestamp makes the first pass always load. A missing
				// file reports 0, which still counts as newer.
				long lastModifiedTime = -1;
				while (true) {
					long modified = propertiesFile.lastModified();
					if (modified > lastModifiedTime) {
						LOG.info(Logger.EVENT_UNSPECIFIED, "Properties file has been changed -- Reloading properties");
						// not while updateProperties or saveProperties writes the file
						synchronized (C4WSPropertiesManager.this) {
							properties = new C4WSProperties(propertiesFile);
						}
						lastModifiedTime = modified;
					}
					try {
						sleep(CHECK_INTERVAL);
					} catch (InterruptedException ex) {
						// Interruption is the only way out of this loop; stopFileChangeWatchdog
						// relies on it.
						return;
					}
				}
			}
		};
		// Daemon, so this endless loop never keeps the JVM alive on shutdown.
		this.fileChangeWatchdog.setDaemon(true);
		this.fileChangeWatchdog.start();
	}

	/**
	 * Retrieve the C4WSProperties.
	 *
	 * @return the properties owned by this manager.
	 */
	public synchronized C4WSProperties getProperties() {
		if (properties == null) {
			properties = new C4WSProperties(propertiesFile);
		}
		return properties;
	}

	public C4WSProperties getEditableProperties() {
		// A fresh copy is read from the file each call, so edits never touch the shared properties
		// until saved.
		C4WSProperties editableProperties = new C4WSProperties(propertiesFile);
		editableProperties.setEditable(true);
		return editableProperties;
	}

	public synchronized void updateProperties() {
		try {
			C4WSProperties props = getEditableProperties();
			props.updateIfNeeded();
			props.setEditable(false);
			properties = props;
		} catch (C4WSProperties.UpdateException e) {
			// On failure the current properties stay in place.
			LOG.debug(Logger.EVENT_FAILURE, "Unable to perform an update of the properties file", e);
		}
	}

	public synchronized void saveProperties(C4WSProperties changedProperties) throws C4WSProperties.UpdateException {
		changedProperties.save();
		changedProperties.setEditable(false);
		properties = changedProperties;
	}

	private File findPropertiesFile() {
		// Lookup order is the ConfigPath init parameter, then configLocation, then JNDI, then the
		// system property, then WEB-INF. Each step runs only while nothing has been found.
		String configDir = servletContext.getInitParameter(CONFIG_PATH);
		if (StringUtils.isEmpty(configDir)) {
			configDir = servletContext.getInitParameter(CONFIG_LOCATION);
		}
		if (StringUtils.isEmpty(configDir)) {
			try {
				InitialContext context = new InitialContext();
				String value = (String) context.lookup(JNDI_ENV_CONFIG_LOCATION);
				if (StringUtils.isNotEmpty(value)) {
					configDir = value;
				}
			} catch (Exception ex) {
				// Go on with the discovery even if we cannot read the JNDI parameter
			}
		}
		if (StringUtils.isEmpty(configDir)) {
			try {
				configDir = System.getProperty(CONFIG_PROPERTY);
			} catch (Exception ex) {
				// Go on with the discovery even if we cannot read the system property
			}
		}
		if (StringUtils.isEmpty(configDir)) {
			configDir = servletContext.getRealPath("/WEB-INF");
		}
		return new File(configDir, C4WS_PROPERTIES_XML);
	}

	/**
	 * Stop the watchdog in order to stop watching for file changes.
	 */
	public void stopFileChangeWatchdog() {
		fileChangeWatchdog.interrupt();
	}
}
