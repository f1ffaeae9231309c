package com.branerix.erpln.c4ws.util;

import java.io.File;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Provides access to the C4WS properties file
 * @see C4WSProperties
 */
public class C4WSPropertiesManager {

	// Name of the properties file
	private static final String C4WS_PROPERTIES_XML = "c4wsProperties.xml"; //$NON-NLS-1$

	// Config locations
	private static final String CONFIG_LOCATION = "configLocation"; //$NON-NLS-1$
	/**
	 * Lookup order: ConfigPath, then the configLocation init parameter, then JNDI, then the system
	 * property, then WEB-INF. Empty values count as unset at every step.
	 */
	private static final String CONFIG_PATH = "ConfigPath"; //$NON-NLS-1$
	private static final String JNDI_ENV_CONFIG_LOCATION = "java:comp/env/configLocation"; //$NON-NLS-1$
	private static final String CONFIG_PROPERTY = "com.branerix.c4ws.configLocation"; //$NON-NLS-1$

	private final static Logger LOG = ESAPI.getLogger(C4WSPropertiesManager.class);

	private final ServletContext servletContext;
	private C4WSProperties properties;
	private C4WSProperties lastEditableProperties;
	private File propertiesFile;
	private long lastModifiedTime = -1;
	private long lastCheckTime = -1;
	/**
	 * 120000 ms is two minutes, so a file edit is picked up at most about two minutes after the
	 * last check.
	 */
	private long checkInterval = 120000L;

	/**
	 * Constructor.
	 * @param context the current servlet context
	 */
	public C4WSPropertiesManager(ServletContext context) {
		this.servletContext = context;
	}

	/**
	 * Returns the current properties. If the properties file has been changed since it was
	 * last read, the properties will be automatically reloaded during this call.
	 * <p>
	 * To prevent unnecessary overhead during calls, the file change check is only done when
	 * the value returned from {@link System#currentTimeMillis()} is larger than the time
	 * of the last check plus the interval length.
	 * <p>
	 * @return the current properties
	 */
	public C4WSProperties getProperties() {
		if (properties == null) {
			properties = createProperties();
			updateTimeFields();
		} else {
			if (checkIntervalExpired()) {
				updatePropertiesIfChanged();
				updateTimeFields();
			}
		}
		return properties;
	}

	/**
	 * Returns a editable copy of the properties, optionally for subsequent update of the
	 * properties file.
	 * <p>
	 * See {@link #updateProperties()} for more information on how to perform the update.
	 * <p>
	 * <b>Important:</b> Do not modify the current properties returned by {@link #getProperties()},
	 * since it may result in other threads picking up the new properties too early! Also, do not
	 * modify the properties in a concurrent way.
	 * @return the editable copy
	 */
	public C4WSProperties getEditableProperties() {
		C4WSProperties editableProperties = createProperties();
		editableProperties.setEditable(true);
		lastEditableProperties = editableProperties;
		return editableProperties;
	}

	/**
	 * Updates the properties file with the editable properties. When done, this method automatically
	 * updates the current properties with the new contents.
	 * <p>
	 * <b>Note:</b> This implementation of this method ignores the possibility that the properties file
	 * may have been updated by someone else during the time the editable properties where loaded, modified
	 * and eventually updated!
	 * <p>
	 * @return <code>true</code> when the update succeeded, <code>false</code> when the properties file
	 * could not be updated
	 * @see #getEditableProperties()
	 */
	public boolean updateProperties() {
		try {
			C4WSProperties props = lastEditableProperties != null ? lastEditableProperties : getEditableProperties();
			props.updateIfNeeded();
			if (props == lastEditableProperties) {
				props.save();
			}
			props.setEditable(false);
			properties = props;
			lastEditableProperties = null;
			return true;
		} catch (C4WSProperties.UpdateException e) {
			LOG.debug(Logger.EVENT_FAILURE, "Unable to perform an update of the properties file", e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Provides an exclusive way to update the properties. The properties file is written
	 * and the current properties are set to the written properties.
	 * <p>
	 * <b>Note:</b> This implementation of this method ignores the possibility that the properties file
	 * may have been updated by someone else during the time the editable properties where loaded, modified
	 * and eventually updated!
	 * @param changedProperties the properties to commit (using {@link #getEditableProperties()}).
	 * @throws C4WSProperties.UpdateException
	 */
	public void saveProperties(C4WSProperties changedProperties) throws C4WSProperties.UpdateException {
		// If save throws, the editable flag and current properties stay unchanged.
		changedProperties.save();
		changedProperties.setEditable(false);
		properties = changedProperties;
		lastEditableProperties = null;
		// Records the saved file's time, so this write does not trigger a reload.
		updateTimeFields();
	}

	// Create properties from the config file. The properties contents is
	// initialized from this method.
	private C4WSProperties createProperties() {

		String configDir = servletContext.getInitParameter(CONFIG_PATH);

		if (StringUtils.isEmpty(configDir)) {
			configDir = servletContext.getInitParameter(CONFIG_LOCATION);
		}
		if (StringUtils.isEmpty(configDir)) {
			try {
				// Check JNDI
				InitialContext context = new InitialContext();
				String value = (String) context.lookup(JNDI_ENV_CONFIG_LOCATION);
				if (StringUtils.isNotEmpty(value)) {
					configDir = value;
				}
			} catch (Exception e) {
				// Any exception is ignored; try the next option
			}
		}
		if (StringUtils.isEmpty(configDir)) {
			try {
				// System property
				configDir = System.getProperty(CONFIG_PROPERTY);
			} catch (Exception e) {
				// Any exception is ignored; try the next option
			}
		}
		if (StringUtils.isEmpty(configDir)) {
			// All else failed; revert to default
			configDir = servletContext.getRealPath("/WEB-INF"); //$NON-NLS-1$
		}

		// Also repoints propertiesFile, which the time checks use, on every getEditableProperties
		// call.
		propertiesFile = new File(configDir, C4WS_PROPERTIES_XML);
		return new C4WSProperties(propertiesFile);
	}

	// Updates the file check time fields
	private void updateTimeFields() {
		try {
			// lastModified returns 0 for a missing file, so a file that appears later counts as
			// changed.
			lastModifiedTime = propertiesFile.lastModified();
			lastCheckTime = System.currentTimeMillis();
		} catch (SecurityException ex) {
			LOG.error(Logger.SECURITY_FAILURE, "Access to the properties file is denied", ex); //$NON-NLS-1$
		}
	}

	// Checks if the check interval has expired and the properties file should be
	// checked for changes
	private boolean checkIntervalExpired() {
		long now = System.currentTimeMillis();
		// Strictly greater. After a check at 1,000,000 ms, the next check happens only at
		// 1,120,001 ms or later.
		return now > lastCheckTime + checkInterval;
	}

	// Updates the properties if the properties file has been changed
	private void updatePropertiesIfChanged() {
		try {
			if (propertiesFile.lastModified() != lastModifiedTime) {
				LOG.info(Logger.EVENT_UNSPECIFIED, "Properties file has been changed -- Reloading properties"); //$NON-NLS-1$
				// Replaces the object; holders of the old instance keep the old values.
				properties = new C4WSProperties(propertiesFile);
			}
		} catch (SecurityException ex) {
			LOG.error(Logger.SECURITY_FAILURE, "Access to the properties file is denied", ex); //$NON-NLS-1$
		}
	}

}
