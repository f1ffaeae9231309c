package com.branerix.erpln.soap.servlet;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.utils.oauth10.Authenticator;
import com.branerix.erpln.jca.ConnectionFactoryImpl;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * Provides methods for retrieving and updating miscellaneous global settings,
 * such as the LNUI configuration file and the keystore file. Facilitates
 * updating the runtime configuration.
 */
public class SettingsManager {

	/**
	 * Placeholder shown in place of the keystore password and consumer secret; no getter of this
	 * class returns the real values.
	 */
	private static final String DUMMY = "??????????";

	private ServletContext context;
	private C4WSPropertiesManager propertiesManager;
	/**
	 * Each field holds the pending value, and its Changed flag marks which values saveChanges
	 * writes back.
	 */
	private String lnuiConfigFile;
	private boolean lnuiConfigFileChanged;
	private String keystoreLocation;
	private boolean keystoreLocationChanged;
	private String keystorePassword;
	private boolean keystorePasswordChanged;
	private String consumerKey;
	private boolean consumerKeyChanged;
	private String consumerSecret;
	private boolean consumerSecretChanged;
	private boolean cloudEnabled;
	private boolean cloudEnabledChanged;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the servlet context
	 */
	public SettingsManager(ServletContext context) {
		this.context = context;
		propertiesManager = (C4WSPropertiesManager) context
				.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");

		initSettings();
	}

	private void initSettings() {
		// Pending values start from the current properties, with the flags cleared.
		C4WSProperties properties = propertiesManager.getEditableProperties();

		lnuiConfigFile = properties.getLNUIConfigFile();
		keystoreLocation = properties.getKeyStorePath();
		keystorePassword = properties.getKeyStorePassword();
		consumerKey = properties.getConsumerKey();
		consumerSecret = properties.getConsumerSecret();
		cloudEnabled = properties.isCloudEnabled();

		lnuiConfigFileChanged = false;
		keystoreLocationChanged = false;
		keystorePasswordChanged = false;
		consumerKeyChanged = false;
		consumerSecretChanged = false;
	}

	/**
	 * Retrieve the LNUI configuration file path or URL.
	 * 
	 * @return the value or an empty string if no value has been set
	 */
	public String getLNUIConfigFile() {
		return lnuiConfigFile == null ? "" : lnuiConfigFile;
	}

	/**
	 * Set the LNUI configuration file path or URL.
	 * 
	 * @param path
	 *            the new value
	 */
	public void setLNUIConfigFile(String path) {
		// Trimming to null makes blank input mean unset, e.g. "  " clears the value.
		String newValue = StringUtils.trimToNull(path);
		lnuiConfigFileChanged = !StringUtils.equals(newValue, lnuiConfigFile);
		lnuiConfigFile = newValue;

		// The LNUI file is applied at once so the other settings can be re-read after it changes.
		reloadSettings();
	}

	private void reloadSettings() {
		// Values already edited through the setters are kept; all others are refreshed from the
		// properties after the LNUI change.
		C4WSProperties properties = propertiesManager.getEditableProperties();

		properties.changeLNUIConfigFile(lnuiConfigFile);

		if (!keystoreLocationChanged)
			keystoreLocation = properties.getKeyStorePath();

		if (!keystorePasswordChanged)
			keystorePassword = properties.getKeyStorePassword();

		if (!consumerKeyChanged)
			consumerKey = properties.getConsumerKey();

		if (!consumerSecretChanged)
			consumerSecret = properties.getConsumerSecret();

		if (!cloudEnabledChanged)
			cloudEnabled = properties.isCloudEnabled();
	}

	/**
	 * Save all changes that have been made to the properties using the setters.
	 * 
	 * @return true if the update was successful
	 */
	public boolean saveChanges() {
		C4WSProperties properties = propertiesManager.getEditableProperties();

		if (lnuiConfigFileChanged)
			properties.changeLNUIConfigFile(lnuiConfigFile);

		if (keystoreLocationChanged)
			properties.setKeyStorePath(keystoreLocation);

		if (keystorePasswordChanged)
			properties.setKeyStorePassword(keystorePassword);

		if (consumerKeyChanged)
			properties.setConsumerKey(consumerKey);

		if (consumerSecretChanged)
			properties.setConsumerSecret(consumerSecret);

		// Enabling Cloud without a Cloud environment picks the first environment, which may be
		// null when none exist.
		if (cloudEnabledChanged) {
			properties.setCloudEnabled(cloudEnabled);

			if (cloudEnabled)
				if (properties.getCloudEnvironmentID() == null) {
					String envName = properties.getFirstEnvironmentID(true);
					properties.setCloudEnvironmentID(envName);
				}
		}

		// On a failed save, false is returned and the runtime objects below are left as they were.
		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			return false;
		}

		updateRuntimeSettings();
		return true;
	}

	private void updateRuntimeSettings() {
		// A new Authenticator replaces the one in the context only when a consumer key is set; the
		// secret may be null.
		if (consumerKey != null)
			context.setAttribute("com.branerix.erpln.util.oauth.Authenticator",
					Authenticator.getInstance(consumerKey, consumerSecret));

		ConnectionFactoryImpl factory = (ConnectionFactoryImpl) context
				.getAttribute("com.branerix.erpln.soap.connectionFactory");

		// The same file and password serve as both key store and trust store.
		if (factory != null && keystoreLocation != null) {
			factory.setKeyStore(keystoreLocation, keystorePassword);
			factory.setTrustStore(keystoreLocation, keystorePassword);
		}
	}

	/**
	 * Retrieve the keystore file path or URL.
	 * 
	 * @return the value or an empty string if no value has been set
	 */
	public String getKeystoreLocation() {
		return keystoreLocation == null ? "" : keystoreLocation;
	}

	/**
	 * Set the keystore file path or URL.
	 * 
	 * @param location
	 *            the new value
	 */
	public void setKeystoreLocation(String location) {
		String newValue = StringUtils.trimToNull(location);
		keystoreLocationChanged = !StringUtils.equals(newValue,
				keystoreLocation);
		keystoreLocation = newValue;
	}

	/**
	 * Retrieve the OAuth consumer key.
	 * 
	 * @return the value or an empty string if no value has been set
	 */
	public String getConsumerKey() {
		return consumerKey == null ? "" : consumerKey;
	}

	/**
	 * Set the OAuth consumer key.
	 * 
	 * @param key
	 *            the new value
	 */
	public void setConsumerKey(String key) {
		String newValue = StringUtils.trimToNull(key);
		consumerKeyChanged = !StringUtils.equals(newValue, consumerKey);
		consumerKey = newValue;
	}

	/**
	 * Determine whether Cloud support is enabled.
	 * 
	 * @return true if Cloud support is enabled
	 */
	public boolean isCloudEnabled() {
		return cloudEnabled;
	}

	/**
	 * Toggle Cloud support.
	 * 
	 * @param enabled
	 *            true if Cloud support should be enabled
	 */
	public void setCloudEnabled(boolean enabled) {
		// The flag records whether the value differs from the one held just before this call.
		cloudEnabledChanged = enabled != cloudEnabled;
		cloudEnabled = enabled;
	}

	/**
	 * Obtain dummy value for the keystore password.
	 * 
	 * @return a dummy string if a keystore password has been set, or an empty
	 *         string
	 */
	public String getDummyKeystorePassword() {
		return StringUtils.isEmpty(keystorePassword) ? "" : DUMMY;
	}

	/**
	 * Obtain dummy value for the consumer secret.
	 * 
	 * @return a dummy string if a consumer secret has been set, or an empty
	 *         string
	 */
	public String getDummyConsumerSecret() {
		return StringUtils.isEmpty(consumerSecret) ? "" : DUMMY;
	}

	/**
	 * Set the keystore password. The password is not changed if the given value
	 * is the same as the return value of {@linkplain #getDummyKeystorePassword
	 * getDummyKeystorePassword()}.
	 * 
	 * @param password
	 *            the new value
	 */
	public void setKeystorePassword(String password) {
		String newValue = StringUtils.trimToNull(password);
		// Only untrimmed input exactly equal to the placeholder is ignored, so a form resubmitted
		// unchanged keeps the stored password. A real password equal to the placeholder cannot be
		// set.
		if (!StringUtils.equals(password, DUMMY)) {
			keystorePasswordChanged = !StringUtils.equals(newValue,
					keystorePassword);
			keystorePassword = newValue;
		}
	}

	/**
	 * Set the consumer secret. The secret is not changed if the given value is
	 * the same as the return value of {@linkplain #getDummyConsumerSecret
	 * getDummyConsumerSecret()}.
	 * 
	 * @param secret
	 *            the new value
	 */
	public void setConsumerSecret(String secret) {
		String newValue = StringUtils.trimToNull(secret);
		// Same rule as for the keystore password.
		if (!StringUtils.equals(secret, DUMMY)) {
			consumerSecretChanged = !StringUtils.equals(newValue,
					consumerSecret);
			consumerSecret = newValue;
		}
	}

}
