package com.branerix.erpln.c4ws.util;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.util.encryption.PasswordEncryption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.resource.ResourceException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * Utility class to read properties from the '<code>c4wsProperties.xml</code>' configuration files.
 * <p>
 * An instance should be obtained from the {@link C4WSPropertiesManager}.
 * <p>
 * Properties may also be read from the xml file specified by <code>general/lnuiConfigFile</code> if this element has been
 * configured. The location of this file is relative to the folder containing the '<code>c4wsProperties.xml</code>' file or it is
 * an absolute path. A default reference to '<code>webuiProperties.xml</code>' is used if no value has been specified.
 * The properties read from this file are read-only and cannot be changed.
 */
public class C4WSProperties
{
	// Global enable/disable cloud flag
	private static final String KEY_CLOUD_ENABLED = "general/cloudEnabled";

	// Cloud parameters
	private static final String KEY_CONSUMER_KEY = "cloud/consumerkey";
	private static final String KEY_CONSUMER_SECRET = "cloud/consumersecret";
	private static final String KEY_CLOUD_LN_ENVIRONMENT = "cloud/environmentID";

	// LN environment of the IMS and LN REST services, and their APIs
	private static final String KEY_IMS_LN_ENVIRONMENT = "ims/environmentID";
	private static final String KEY_IMS_API_BASE_URI = "ims/apis/api[@name='%s' and @version='%s']/baseUri";
	private static final String KEY_IMS_API_SERVICE = "ims/apis/api[@name='%s' and @version='%s']/service";

	// Aliases of HTTP headers: <headers><header name="..."><alias>...</alias></header></headers>
	private static final String KEY_HEADER_ALIAS = "headers/header[@name='%s']/alias";

	// JSON BDE REST service
	private static final String KEY_JSON_SUPPORTED = "general/jsonSupported";

	// Cloud storage of images
	private static final String KEY_S3_BUCKET_NAME = "cloud/s3/bucketName";
	private static final String KEY_S3_PREFIX = "cloud/s3/prefix";
	private static final String KEY_S3_URL_EXPIRATION_TIME = "cloud/s3/urlExpirationTime";
	private static final String KEY_S3_MAX_RETRY_COUNT = "cloud/s3/maxRetryCount";

	// Xpath expressions for environment definitions
	private static final String KEY_ENVIRONMENTS = "environments";
	private static final String KEY_ENVIRONMENT = "environments/environment";
	/**
	 * getEnvironmentXPath replaces %s with the environment name. Every property in these templates
	 * is looked up under the matching environment node in either file.
	 */
	private static final String KEY_ENV_NAME = "environments/environment[@name='%s']";
	private static final String KEY_ENV_ACTIVATION =  "environments/environment[@name='%s']/activation";
	private static final String KEY_ENV_BSE = "environments/environment[@name='%s']/bse";
	private static final String KEY_ENV_BSHELL = "environments/environment[@name='%s']/bshell";
	private static final String KEY_ENV_COMMAND = "environments/environment[@name='%s']/command";
	private static final String KEY_ENV_COMPANY = "environments/environment[@name='%s']/company";
	private static final String KEY_ENV_HOST = "environments/environment[@name='%s']/host";
	private static final String KEY_ENV_KEEPALIVE = "environments/environment[@name='%s']/keepalive";
	private static final String KEY_ENV_MAX_THREADS = "environments/environment[@name='%s']/maxthreads";
	private static final String KEY_ENV_MAXCONNECTIONS = "environments/environment[@name='%s']/maxconnections";
	private static final String KEY_ENV_MAXREFERENCES = "environments/environment[@name='%s']/maxreferences";
	private static final String KEY_ENV_PORT = "environments/environment[@name='%s']/port";
	private static final String KEY_ENV_USER = "environments/environment[@name='%s']/username";
	private static final String KEY_ENV_PASSWORD = "environments/environment[@name='%s']/password";
	private static final String KEY_ENV_ANONYMOUS = "environments/environment[@name='%s']/anonymous";
	private static final String KEY_ENV_TRACE = "environments/environment[@name='%s']/trace";
	private static final String KEY_ENV_USE_UPN = "environments/environment[@name='%s']/useupn";

	// Xpath expressions for cloud keystore
	private static final String KEY_KEYSTORE_PASSWORD = "cloud/keystorepassword";
	private static final String KEY_KEYSTORE_PATH = "cloud/keystore";

	// Xpath expression that holds the name of the companion lnuiProperties file
	private static final String KEY_LNUI_CONFIG_FILE = "general/lnuiConfigFile";

	// Xpath expressions for password attributes
	private static final String ATTR_CLEARTEXT = "[@cleartext='true']";

	// Default names
	private static final String DEFAULT_KEYSTORE_NAME = "ln-ui.jks";
	/**
	 * Kept in encrypted form: getKeyStorePassword runs it through the same decryption as a stored
	 * value.
	 */
	private static final String DEFAULT_KEYSTORE_PASSWORD= "AB8FC4D1216EFC4BF4FEFE0749746AC2";
	private static final String DEFAULT_KEYSTORES_SUBFOLDER = "keystores";

	// Rootnodes
	private static final String ROOTNODE_C4WS = "c4ws";
	private static final String ROOTNODE_WEBUI = "webui";

	// Filenames
	private static final String WEBUI_PROPERTIES_XML = "webuiProperties.xml";
	private static final String BACKUP_EXTENSION = ".bak";

	// Defines the node that contains the mapping of connectionpoints to environments
	// Mapping contains the subnode  <code>backend@name</code>(connectionpoint), <code>@ref</code>(environmentName)
	// <pre>
	// <code>
	// 	<c4ws>
	//		<backends>
	//			<backend name="connectionpoint 1" ref="environment 1"/>
	//			<backend name="connectionpoint 2" ref="environment 2"/>
	//		</backends>
	//	</c4ws>
	// </code>
	// </pre>

	private static final String KEY_BACKENDS = "backends";
	private static final String KEY_BACKEND = KEY_BACKENDS + "/backend";

	private File c4wsConfigFile;
	private XMLConfiguration c4wsConfiguration;
	private XMLConfiguration lnuiConfiguration;
	private boolean isEditable;

	/**
	 *
	 * Constructor
	 * @param configFile the file containing the c4ws configuration (an empty configuration is used when it does not exist).
	 */
	public C4WSProperties(final File configFile)
	{
		// Order matters. The file must be set before the lnuiProperties path is resolved against
		// its folder, and the c4ws configuration must be loaded first because it names that file.
		// New instances are read-only until setEditable(true).
		this.c4wsConfigFile = configFile;
		this.c4wsConfiguration = createXMLConfiguration(configFile, ROOTNODE_C4WS);
		this.lnuiConfiguration = createXMLConfiguration(getLNUIConfigFileOrDefault(this.c4wsConfiguration.getString(KEY_LNUI_CONFIG_FILE)), ROOTNODE_WEBUI);
		this.isEditable = false;
	}

	/**
	 * Verify wether these properties can be updated/saved
	 * @return {@code true} if updating is allowed, else {@code false}
	 */
	public boolean isEditable()
	{
		return this.isEditable;
	}

	/**
	 * Set the editable value for the contained properties
	 * @param isEditable {@code true} to enable updating, else {@code false}
	 */
	void setEditable(final boolean isEditable)
	{
		this.isEditable = isEditable;
	}

	/**
	 * Global flag to indicate whether cloud connections are enabled.
	 * @return <code>true</code> when cloud connections are enabled, else <code>false</code> (also when not configured).
	 */
	public boolean isCloudEnabled()
	{
		// Any value other than true, ignoring case, reads as false.
		return Boolean.parseBoolean(getValue(KEY_CLOUD_ENABLED, Boolean.toString(false)));
	}

	/**
	 * Set the Cloud enabled value
	 * @param enabled {@code true} to enable Cloud connections, else {@code false}
	 */
	public void setCloudEnabled(final boolean enabled)
	{
		setCombinedValue(KEY_CLOUD_ENABLED, String.valueOf(enabled));
	}

	/**
	 * Retrieve the cloud connection spec using the specified environmentID
	 * @return the connection spec for the current cloudEnvironmentID
	 */
	public ConnectionSpecImpl getConnectionSpec() throws ResourceException
	{
		// A missing cloud/environmentID in both files is reported separately from an ID that has
		// no environment definition.
		final String environmentID = getCloudEnvironmentID();
		if (environmentID == null)
		{
			// ERROR: no environment has been specified.
			throw new ResourceException("Configuration error: no \"cloud environmentID\" has been specified");
		}

		final LNEnvironment environment = getEnvironmentForID(environmentID);
		if (environment == null)
		{
			// ERROR: specified environment has not been defined
			final String message = String.format("Configuration error: \"cloud environmentID\" specifies an undefined environment ('%s')", environmentID);
			throw new ResourceException(message);
		}

		return environment.createConnectionSpec();
	}

	/**
	 * Retrieve the connection spec for the specified connectionpoint
	 * @param connectionpoint the connectionpoint to be used
	 * @return a valid {@link ConnectionSpecImpl} object
	 * @throws ResourceException when the connection spec cannot be created
	 */
	public ConnectionSpecImpl getConnectionSpec(final String connectionpoint)  throws ResourceException
	{
		final String environmentID = getEnvironmentIdForConnectionpoint(connectionpoint);

		// getEnvironmentIdForConnectionpoint returns an empty string, never null, for an unmapped
		// connection point.
		if (environmentID.isEmpty())
		{
			final String message = String.format("Connectionpoint '%s' not defined", connectionpoint);
			throw new ResourceException(message);
		}

		final LNEnvironment environment = getEnvironmentForID(environmentID);
		if (environment == null)
		{
			final String message = String.format("Environment '%s' (referenced by connectionpoint '%s') not defined", environmentID, connectionpoint);
			throw new ResourceException(message);
		}

		return environment.createConnectionSpec(connectionpoint);
	}

	/**
	 * Flag to indicate wether the baanlogin connection may use anonymous logins
	 * 	<ul>
	 * 	<li>true 	: allow anonymous login</li>
	 * 	<li>false	: do not allow anonymous login</li>
	 * 	</ul>
	 * @param connectionpoint the connection point name
	 * @return <code>true</code> when we want to enable anonymous logins for the specified connection point
	 */
	public boolean isAnonymousAllowed(final String connectionpoint)
	{
		// An unmapped connection point gives an empty environment name, so the lookup falls back
		// to false unless an environment with an empty name exists.
		final String environment = getEnvironmentIdForConnectionpoint(connectionpoint);
		final String anonymous = getValue(getEnvironmentXPath(KEY_ENV_ANONYMOUS, environment), Boolean.toString(false));
		return Boolean.parseBoolean(anonymous);
	}

	/**
	 * Indicate wether the Baan Login backend should use UserPrincipalName (UPN) or not for login
	 * @param connectionpoint the connection point name
	 * @return <code>true</code> when we want to enable UPN logins for the specified connection point
	 */
	public boolean isUseUpn(final String connectionpoint)
	{
		final String environment = getEnvironmentIdForConnectionpoint(connectionpoint);
		final String anonymous = getValue(getEnvironmentXPath(KEY_ENV_USE_UPN, environment), Boolean.toString(false));
		return Boolean.parseBoolean(anonymous);
	}

	/**
	 * Indicate wether the Baan Login backend should use UserPrincipalName (UPN) or not for login for the current cloud environment
	 * @return <code>true</code> when we want to enable UPN logins
	 */
	public boolean isUseUpnInCloud()
	{
		final String environmentID = getCloudEnvironmentID();
		final String anonymous = getValue(getEnvironmentXPath(KEY_ENV_USE_UPN, environmentID), Boolean.toString(false));
		return Boolean.parseBoolean(anonymous);
	}

	/**
	 * Get the path to the keystore;
	 * if this value has not been set, the return value will be a default keystore location
	 * @return the path to the keystore
	 */
	public String getKeyStorePath()
	{
		// An explicit keystore path from either file wins. Otherwise the default is
		// keystores/ln-ui.jks next to the lnuiProperties file, e.g. /conf/webuiProperties.xml
		// gives /conf/keystores/ln-ui.jks. Any failure while building the default leaves the
		// result null.
		String keystore = getValue(KEY_KEYSTORE_PATH, null);
		if (keystore == null)
		{
			try
			{
				final File lnuiProperty = this.lnuiConfiguration.getFile() != null ? this.lnuiConfiguration.getFile() : getLNUIConfigFileOrDefault(getLNUIConfigFile());
				final File parentDir = lnuiProperty.getParentFile();
				final File defaultKeystoreDir = new File(parentDir, DEFAULT_KEYSTORES_SUBFOLDER);
				final File defaultKeystore = new File(defaultKeystoreDir, DEFAULT_KEYSTORE_NAME);

				keystore = defaultKeystore.getAbsolutePath();
			}
			catch (Exception e)
			{
			}
		}

		return keystore;
	}

	/**
	 * Set the path to the keystore
	 * @param keystorePath the path to the keystore
	 */
	public void setKeyStorePath(final String keystorePath)
	{
		setCombinedValue(KEY_KEYSTORE_PATH, keystorePath);
	}

	/**
	 * Decrypt the keystorepassword using the default encryption methods
	 * @return the decrypted keystore password, or the decrypted default password when none has been specified
	 */
	public String getKeyStorePassword()
	{
		return getDecryptedValue(KEY_KEYSTORE_PASSWORD, DEFAULT_KEYSTORE_PASSWORD);
	}

	/**
	 * Encrypt the given <code>password</code> and store it in the properties file.
	 * Any value stored with a {@code cleartext="true"} attribute is removed.
	 * An empty or {@code null} password is stored as an empty value.
	 * @param password the password to be encrypted
	 */
	public void setKeyStorePassword(final String password)
	{
		// Remove the cleartext element
		this.c4wsConfiguration.clearProperty(KEY_KEYSTORE_PASSWORD + ATTR_CLEARTEXT);

		// When the password has been set to empty, just set that
		String encryptedPassword = "";
		// The cleartext variant is removed first because getDecryptedValue reads it before the
		// encrypted value, and it would otherwise hide the new password. A stored empty value is
		// returned as an empty string, not as the default.
		if (password != null && (! password.isEmpty()))
		{
			encryptedPassword = PasswordEncryption.getEncryptionPassword(password);
		}

		// Write the encrypted key
		setCombinedValue(KEY_KEYSTORE_PASSWORD, encryptedPassword);
	}

	/**
	 * Retrieve the consumer key
	 * @return the cloud consumer key, or {@code null} when not set
	 */
	public String getConsumerKey()
	{
		return getValue(KEY_CONSUMER_KEY, null);
	}

	/**
	 * Set the cloud consumer key
	 * @param key the consumer key ({@code null} removes it)
	 */
	public void setConsumerKey(final String key)
	{
		setC4WSOnlyValue(KEY_CONSUMER_KEY, key);
	}

	/**
	 * Retrieve the consumer secret (and decrypt the value)
	 * @return the decrypted consumer secret, or {@code null} when not set
	 */
	public String getConsumerSecret()
	{
		return getDecryptedValue(KEY_CONSUMER_SECRET, null);
	}

	/**
	 * Set the consumer secret (stored encrypted)
	 * @param secret the consumer secret in cleartext
	 */
	public void setConsumerSecret(final String secret)
	{
		// Stored in c4wsProperties only, unlike the keystore password, so a matching
		// lnuiProperties value does not remove it. An empty or null secret is stored as an empty
		// value, not removed.
		String encryptedSecret = "";
		if (secret != null && (! secret.isEmpty()))
		{
			encryptedSecret = PasswordEncryption.getEncryptionPassword(secret);
		}

		setC4WSOnlyValue(KEY_CONSUMER_SECRET, encryptedSecret);
	}

	/**
	 * Get the current cloud environmentID
	 * @return the cloud environmentID
	 */
	public String getCloudEnvironmentID()
	{
		return getValue(KEY_CLOUD_LN_ENVIRONMENT, null);
	}

	/**
	 * Set the cloud environmentID
	 * @param environmentId the cloud environmentID to be set
	 */
	public void setCloudEnvironmentID(final String environmentId)
	{
		setC4WSOnlyValue(KEY_CLOUD_LN_ENVIRONMENT, environmentId);
	}

	/**
	 * <p>Return a list of available environments (including the ones in the '<code>lnuiProperties.xml</code>' file).
	 * <p>Note: This method does <strong>not</strong> verify the completeness of the definition
	 * @return a list containing all environments defined within the current configuration files
	 */
	@SuppressWarnings("unchecked")
	public List<String> getAllEnvironments()
	{
		// Names from lnuiProperties come first, in file order. Names from c4wsProperties follow,
		// skipping any already listed, so each name appears once. Entries without a name attribute
		// are left out.
		final List<String> result = new ArrayList<>();

		// Give lnuiProperties priority
		for (HierarchicalConfiguration item : this.lnuiConfiguration.configurationsAt(KEY_ENVIRONMENT))
		{
			final String name = item.getString("@name");
			if (name != null)
			{
				result.add(name);
			}
		}

		// Add the c4wsProperties ones
		for (HierarchicalConfiguration item : this.c4wsConfiguration.configurationsAt(KEY_ENVIRONMENT))
		{
			final String name = item.getString("@name");
			if (name != null && ! result.contains(name))
			{
				result.add(name);
			}
		}

		return result;
	}

	/**
	 * Return a list of environments bundled by their connection point name
	 * <p>
	 * For example:
	 * 	<ul>
	 *  <li>Connection point 1 => Environment name
	 *  <li>Connection point 2 => Environment name
	 *	</ul>
	 *  etc.
	 *
	 * @return a map containing all connection point => environment mappings
	 */
	@SuppressWarnings("unchecked")
	public SortedMap<String, String> getEnvironmentMapping()
	{
		// Stored in c4wsProperties as:
		//	<c4ws>
		//		<backends>
		//			<backend name="connectionpointName" ref="environmentName" />
		final SortedMap<String, String> result = new TreeMap<>();

		for (HierarchicalConfiguration item : this.c4wsConfiguration.configurationsAt(KEY_BACKEND))
		{
			final String connectionpoint = item.getString("@name");
			final String environment = item.getString("@ref");

			// Only c4wsProperties is read. The map is ordered by connection point name, and a
			// repeated name keeps the ref of its last backend entry.
			result.put(connectionpoint, environment);
		}

		return result;
	}

	/**
	 * Add connectionpoint=>environment mapping (if not present yet) and assign the specified <code>environment</code> wit the specified <code>connectionpoint</code>.
	 * <p>
	 * <strong>Activation of the change:</strong>
	 * <p>
	 * Ensure that you save changes after executing this method.
	 * @param connectionPointName the name of the connectionPoint to be defined
	 * @param environmentRef the name of the environment to be added/updated
	 */
	public void addEnvironmentMapping(final String connectionPointName, final String environmentRef)
	{
		// Make sure that we have inserted the 'backends' node (without a value)
		if (! this.c4wsConfiguration.getKeys(KEY_BACKENDS).hasNext())
		{
			// With XPathExpressionEngine, addProperty takes a parent path and the new node name
			// separated by a space. "/ backends" appends a backends node under the root, and only
			// when none exists yet.
			this.c4wsConfiguration.addProperty("/ " + KEY_BACKENDS, "");
		}

		// See when the item is present ...
		final String xpathConnectionpoint = KEY_BACKENDS + "/backend[@name='" + connectionPointName + "']";

		// When missing, a backend child is appended under backends and named through last(), the
		// node just added. The @ref below then finds it by that name.
		if (! this.c4wsConfiguration.containsKey(xpathConnectionpoint))
		{
			// Missing
			// Create a new entry
			this.c4wsConfiguration.addProperty("backends backend", "");

			// ... and assign the name to the newly created subnode
			this.c4wsConfiguration.setProperty("backends/backend[last()]/@name", connectionPointName);
		}

		// A null environmentRef removes the ref attribute but keeps the backend entry.
		setC4WSOnlyValue(xpathConnectionpoint + "/@ref", environmentRef);
	}

	/**
	 * Remove the connectionpoint from the backends
	 * @param connectionpointName the name of the connectionpoint to be removed
	 */
	public void removeConnectionpoint(final String connectionpointName)
	{
		final String xpathEntry = KEY_BACKENDS + "/backend[@name='" + connectionpointName + "']";
		this.c4wsConfiguration.clearTree(xpathEntry);

		// Ensure that the 'empty' entry remains intact
		this.c4wsConfiguration.setProperty(KEY_BACKENDS, "");
	}

	/**
	 * Remove the complete specification of this environment
	 * @param environmentID the environmentID to be removed
	 */
	public void removeEnvironment(final String environmentID)
	{
		// Only the c4wsProperties definition is removed. An environment with the same name in
		// lnuiProperties stays, and environmentExists still reports it.
		this.c4wsConfiguration.clearTree(getEnvironmentXPath(KEY_ENV_NAME, environmentID));

		// Ensure that the 'empty' entry remains intact
		this.c4wsConfiguration.setProperty("environments", "");
	}

	/**
	 * Get the details for a ERP LN environment.
	 * <p>These properties are stored in the environments/environment branch.
	 * @param environmentId the environment name (ID) to get the details for
	 * @return a properly filled LNEnvironment or <code>null</code> when no entry has been defined for the specified <code>environmentId</code>
	 */
	public LNEnvironment getEnvironmentForID(final String environmentId)
	{
		if (! environmentExists(environmentId))
		{
			// Environment does not exist
			return null;
		}

		LNEnvironment result = new LNEnvironment(environmentId);

		// Activation is read first because it selects the default port: 512 for rexec, 7150
		// otherwise.
		final String activationType = getValue(getEnvironmentXPath(KEY_ENV_ACTIVATION, environmentId), "baanlogin_ssl");
		result.setActivation(activationType);

		// Correct the default port for rexec
		if (activationType.equals("rexec"))
		{
			result.setPort(getIntValue(getEnvironmentXPath(KEY_ENV_PORT, environmentId), 512));
		}
		else
		{
			result.setPort(getIntValue(getEnvironmentXPath(KEY_ENV_PORT, environmentId), 7150));
		}

		// General properties
		result.setHost(getValue(getEnvironmentXPath(KEY_ENV_HOST, environmentId), null));
		result.setBSE(getValue(getEnvironmentXPath(KEY_ENV_BSE, environmentId), ""));
		result.setBshell(getValue(getEnvironmentXPath(KEY_ENV_BSHELL, environmentId), "bshell"));
		result.setCommand(getValue(getEnvironmentXPath(KEY_ENV_COMMAND, environmentId), ""));
		// -1 marks an unset company. setEnvironmentForID writes the company only when it is above
		// -1.
		result.setCompany(getIntValue(getEnvironmentXPath(KEY_ENV_COMPANY, environmentId), -1));

		result.setMaxConnections(getIntValue(getEnvironmentXPath(KEY_ENV_MAXCONNECTIONS, environmentId), 0));
		result.setMaxReferences(getIntValue(getEnvironmentXPath(KEY_ENV_MAXREFERENCES, environmentId), 1));
		result.setMaxThreads(getIntValue(getEnvironmentXPath(KEY_ENV_MAX_THREADS, environmentId), 0));
		result.setKeepAlive(getIntValue(getEnvironmentXPath(KEY_ENV_KEEPALIVE, environmentId), 0));

		// A password stored with cleartext="true" is encrypted on read, so the environment
		// receives the encrypted form. Nothing is written back here.
		result.setUser(getValue(getEnvironmentXPath(KEY_ENV_USER, environmentId), ""));

		// Passwords: encrypt when stored as cleartext
		result.setEncryptedPassword(getEncryptedValue(getEnvironmentXPath(KEY_ENV_PASSWORD, environmentId), ""));

		// Logging flags: should the backendservices log to their backend log?
		result.setTraceBackend(Boolean.valueOf(getValue(getEnvironmentXPath(KEY_ENV_TRACE, environmentId), Boolean.toString(false))));

		// Webservice flags
		result.setAnonymousAllowed(Boolean.valueOf(getValue(getEnvironmentXPath(KEY_ENV_ANONYMOUS, environmentId), Boolean.toString(false))));
		result.setUseUpn(Boolean.valueOf(getValue(getEnvironmentXPath(KEY_ENV_USE_UPN, environmentId), Boolean.toString(false))));

		return result;
	}

	/**
	 * Poll to see wether this environmentID exists in the configuration ('c4wsProperties.xml' or 'lnuiProperties.xml')
	 * @param environmentID the environment ID to look for
	 * @return {@code true} if the environmentID is present in the properties; {@code false} when it is missing
	 */
	public boolean environmentExists(final String environmentID)
	{
		final String key = getEnvironmentXPath(KEY_ENV_HOST, environmentID);
		// An environment counts as defined only when it has a host element in either file, so one
		// without a host reads as absent. A null ID returns false.
		return (environmentID != null && (this.c4wsConfiguration.containsKey(key) || this.lnuiConfiguration.containsKey(key)));
	}

	/**
	 * Store the specified environment definition within the current ERP LN environment properties.
	 * These properties will be stored in the environments/environment branch.
	 * @param environmentId the environment ID to be maintained
	 * @param environment the environment to be maintained
	 */
	public void setEnvironmentForID(final String environmentId, final LNEnvironment environment)
	{
		// First clear out the old entry completely (if it is there ...)
		if (this.environmentExists(environmentId) || ! this.c4wsConfiguration.configurationsAt(getEnvironmentXPath(KEY_ENV_NAME, environmentId)).isEmpty())
		{
			// Existence also counts environments that are defined only in lnuiProperties. Removal
			// clears the c4ws tree only, so such a reference definition stays and supplies any
			// value not written below. The new node gets its name attribute right after it is
			// appended, via last(). Every following XPath selects the environment by that name, so
			// nothing can be set before it.
			this.removeEnvironment(environmentId);
		}

		// (Re)Create the node ...
		// Create a new entry
		this.c4wsConfiguration.addProperty(KEY_ENVIRONMENT, "");

		// ... and assign the name to the newly created subnode
		this.c4wsConfiguration.setProperty("environments/environment[last()]/@name", environmentId);

		// The trace flag is always stored in the c4wsProperties.xml file
		this.c4wsConfiguration.setProperty(getEnvironmentXPath(KEY_ENV_TRACE, environmentId), String.valueOf(environment.isTraceBackend()));

		// The anonymous flag is stored in the c4wsProperties.xml file only
		this.setC4WSOnlyValue(getEnvironmentXPath(KEY_ENV_ANONYMOUS, environmentId), String.valueOf(environment.isAnonymousAllowed()));

		// Set the activation value (when it differs from the lnuiProperties value)
		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_ACTIVATION, environmentId), environment.getActivation());

		// Common values
		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_BSE, environmentId), environment.getBSE());
		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_BSHELL, environmentId), environment.getBshell());

		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_COMMAND, environmentId), environment.getCommand());
		// A company of -1 or below is not written, so any lnuiProperties company for this
		// environment is read back instead.
		if (environment.getCompany() > -1)
		{
			this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_COMPANY, environmentId), environment.getCompany());
		}

		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_HOST, environmentId), environment.getHost());
		this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_KEEPALIVE, environmentId), environment.getKeepAlive());
		this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_MAX_THREADS, environmentId), environment.getMaxThreads());

		this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_MAXCONNECTIONS, environmentId), environment.getMaxConnections());
		this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_MAXREFERENCES, environmentId), environment.getMaxReferences());
		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_PASSWORD, environmentId), environment.getEncryptedPassword());
		this.setCombinedIntValue(getEnvironmentXPath(KEY_ENV_PORT, environmentId), environment.getPort());
		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_USER, environmentId), environment.getUser());

		this.setCombinedValue(getEnvironmentXPath(KEY_ENV_USE_UPN, environmentId), String.valueOf(environment.isUseUpn()));
	}

	/**
	 * Check whether the values in the configuration need to be updated. When any {@code cleartext} attribute is present,
	 * the cloud consumer secret and keystore password are stored encrypted and the configuration is saved.
	 */
	void updateIfNeeded() throws UpdateException
	{
		// Quick scan if something has to be updated. If not, we can exit without
		// updating the config
		if (this.c4wsConfiguration.getStringArray("//@cleartext").length == 0)
		{
			// No cleartext attribute anywhere: nothing is written and the editable check in save()
			// is never reached.
			return;
		}

		// Process the cloud passwords
		String[] keys = {KEY_CONSUMER_SECRET, KEY_KEYSTORE_PASSWORD};
		// The scan above also matches cleartext attributes elsewhere, such as on environment
		// passwords. Those are not rewritten here but still lead to the save below, which throws
		// unless this instance is editable.
		for (String key : keys)
		{
			if (this.c4wsConfiguration.containsKey(key))
			{
				// Read the value (cleartext or decrypted) and replace the complete node
				final String cleartext = getDecryptedValue(key, null);
				// Drops the node together with its cleartext attribute; if the attribute remained,
				// the cleartext variant would still hide the encrypted value on the next read.
				this.c4wsConfiguration.clearTree(key);

				// As we don't want to create a "cleartext" attribute for this
				// password, it is not set via a normal encryption setter
				final String encryptedSecured = PasswordEncryption.getEncryptionPassword(cleartext);
				this.c4wsConfiguration.addProperty(key, encryptedSecured);
			}
		}

		// Save the encrypted values
		save();
	}

	/**
	 * Saves c4wsProperties to the last set location
	 * @throws UpdateException when the properties are read-only or cannot be saved
	 */
	synchronized void save() throws UpdateException
	{
		// Only instances from C4WSPropertiesManager.getEditableProperties, or ones switched with
		// setEditable, get past this check.
		if (! this.isEditable)
		{
			// Not allowed to update
			throw new UpdateException("Not allowed to save read-only properties");
		}

		// A file that does not exist yet is written directly, with no backup and no restore on
		// failure.
		if (! c4wsConfigFile.exists()) {
		    try {
                this.c4wsConfiguration.save(c4wsConfigFile);
                return;
            } catch (ConfigurationException e) {
                throw new UpdateException("Unable to save configuration file", e);
            }
		}

		// Only save (make a backup at the same time)
		File backupFile = null;
	    try {
         // The backup sits next to the canonical path, e.g. /conf/c4wsProperties.xml.bak, and
         // replaces any older backup. It is deleted only after a successful save.
         backupFile = new File(c4wsConfigFile.getCanonicalPath() + BACKUP_EXTENSION);
         Files.copy(c4wsConfigFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UpdateException("Unable to create backup file", e);
        }
	    try {
	        c4wsConfiguration.save(c4wsConfigFile);
	        // It all worked out
	        backupFile.delete();
		} catch (ConfigurationException e) {
	        // Only revert when something went wrong.
			// It is possible that a (different) error is thrown even if the file was correctly written ...)
		    if (c4wsConfigFile.length() != backupFile.length()) {
		        // Restored only when the lengths differ. If the save threw after writing a file of
		        // the same length as the backup, the new file is kept and the backup stays in
		        // place.
		        c4wsConfigFile.delete();
		        backupFile.renameTo(c4wsConfigFile);
		    }
		    throw new UpdateException("Unable to save configuration file", e);
		}
	}

	/**
	 * Saves c4wsProperties to the specified location
	 * @param fileName the name of the file to save to
	 * @throws UpdateException when the file cannot be saved
	 */
	public synchronized void saveAs(String fileName) throws UpdateException
	{
		// Unlike save(), this writes without the editable check and without a backup.
		try {
			c4wsConfiguration.save(fileName);
		} catch (ConfigurationException e) {
			String msg = String.format("Unable to save configuration file '%s'", fileName);
			throw new UpdateException(msg, e);
		}

	}

	/**
	 * Change the name of the lnuiProperties file that contains the reference properties.
	 * <p> Use the value <code>null</code> to get the default '<code>webuiProperties.xml</code>' in the folder of the c4ws configuration file.
	 * <p> If a relative path is specified (relative to the folder of the c4ws configuration file) that path will be used; Else the absolute path will be used.
	 * @param fileName the path to the '<code>webuiProperties.xml</code>' file; {@code null} to get to default name
	 */
	public void changeLNUIConfigFile(final String fileName)
	{
		// Set the property such that we can read it in the future
		this.c4wsConfiguration.setProperty(KEY_LNUI_CONFIG_FILE, fileName);
		// The reference file is reloaded at once, so reads reflect it before the change is saved.
		// A missing or unreadable file gives an empty reference.
		this.lnuiConfiguration = createXMLConfiguration(getLNUIConfigFileOrDefault(fileName), ROOTNODE_WEBUI);
	}

	/**
	 * @return the lnuiProperties file that has been set (or {@code null} when not set)
	 */
	public String getLNUIConfigFile()
	{
		return this.c4wsConfiguration.getString(KEY_LNUI_CONFIG_FILE, null);
	}

	/**
	 * @return the folder of the c4wsProperties.xml file, or {@code null} when it has none
	 */
	public String getConfigFolder()
	{
		final File folder = this.c4wsConfigFile.getParentFile();
		return folder == null ? null : folder.getPath();
	}

	/**
	 * Get the environmentID of the IMS and LN REST services
	 * @return the IMS environmentID
	 */
	public String getIMSEnvironmentID()
	{
		return getValue(KEY_IMS_LN_ENVIRONMENT, null);
	}

	/**
	 * Set the IMS environmentID
	 * @param environmentId the IMS environmentID to be set ({@code null} removes it)
	 */
	public void setIMSEnvironmentID(final String environmentId)
	{
		setC4WSOnlyValue(KEY_IMS_LN_ENVIRONMENT, environmentId);
	}

	/**
	 * @param complete {@code true} to skip the environments whose definition has no host
	 * @return the first environment of {@link #getAllEnvironments()}, or {@code null} when there is none
	 */
	public String getFirstEnvironmentID(final boolean complete)
	{
		for (String environmentID : getAllEnvironments())
		{
			if (! complete || environmentExists(environmentID))
			{
				return environmentID;
			}
		}
		return null;
	}

	/**
	 * Retrieve the connection spec of the IMS environment
	 * @return the connection spec for the current IMS environmentID
	 * @throws ResourceException when no IMS environment has been defined
	 */
	public ConnectionSpecImpl getIMSConnectionSpec() throws ResourceException
	{
		final LNEnvironment environment = getEnvironmentForID(getIMSEnvironmentID());
		if (environment == null)
		{
			final String message = String.format("Configuration error: \"ims environmentID\" specifies an undefined environment ('%s')", getIMSEnvironmentID());
			throw new ResourceException(message);
		}
		return environment.createConnectionSpec();
	}

	/**
	 * Retrieve the connection spec of an LN REST call without connection point: the IMS environment
	 * @param requireSSL {@code true} when the call is signed with OAuth, which needs the baanlogin_ssl activation
	 * @return the connection spec
	 * @throws ResourceException when no IMS environment has been defined
	 */
	public ConnectionSpecImpl getLNRestConnectionSpec(final boolean requireSSL) throws ResourceException
	{
		final ConnectionSpecImpl spec = getIMSConnectionSpec();
		if (requireSSL)
		{
			spec.setActivationType("baanlogin_ssl");
		}
		return spec;
	}

	/**
	 * @param api the name of the IMS API
	 * @param version the version of the IMS API
	 * @return the base URI of the API on the LN server (empty when not configured)
	 */
	public String getIMSBaseUri(final String api, final String version)
	{
		return getValue(String.format(KEY_IMS_API_BASE_URI, api, version), "");
	}

	/**
	 * @param api the name of the IMS API
	 * @param version the version of the IMS API
	 * @return the LN service that handles the API (the API name when not configured)
	 */
	public String getIMSService(final String api, final String version)
	{
		return getValue(String.format(KEY_IMS_API_SERVICE, api, version), api);
	}

	/**
	 * @param headerName the name of an HTTP header
	 * @return the names under which the header may also be sent, in configured order (never {@code null})
	 */
	public List<String> getHeaderAliases(final String headerName)
	{
		final String key = String.format(KEY_HEADER_ALIAS, headerName);
		final List<String> result = new ArrayList<>();
		for (String alias : this.c4wsConfiguration.containsKey(key) ? this.c4wsConfiguration.getStringArray(key) : this.lnuiConfiguration.getStringArray(key))
		{
			result.add(alias);
		}
		return result;
	}

	/**
	 * @return {@code true} when the JSON BDE REST service is enabled (default {@code false})
	 */
	public boolean isJsonSupported()
	{
		return Boolean.parseBoolean(getValue(KEY_JSON_SUPPORTED, Boolean.toString(false)));
	}

	/**
	 * The configuration is healthy when the c4wsProperties.xml file is present and, in cloud mode,
	 * the cloud environment has been defined. No connection to LN is made.
	 * @return {@code true} when healthy
	 */
	public boolean isHealthy()
	{
		return this.c4wsConfigFile.isFile() && (! isCloudEnabled() || environmentExists(getCloudEnvironmentID()));
	}

	/**
	 * @return the routing of the cloud connections over availability zones
	 */
	public AzRoutingConfig getAzRoutingConfig()
	{
		return new AzRoutingConfig(this.c4wsConfiguration);
	}

	/**
	 * @return {@code true} when at least one availability zone route has been configured
	 */
	public boolean hasAzRouting()
	{
		return getAzRoutingConfig().hasAzRouting();
	}

	public String getS3BucketName()
	{
		return getValue(KEY_S3_BUCKET_NAME, null);
	}

	public String getS3Prefix()
	{
		return getValue(KEY_S3_PREFIX, "");
	}

	/**
	 * @return the time in milliseconds that a presigned image URL stays valid (default one hour)
	 */
	public long getS3UrlExpirationTime()
	{
		return getLongValue(KEY_S3_URL_EXPIRATION_TIME, 3600000L);
	}

	public int getS3MaxRetryCount()
	{
		return getIntValue(KEY_S3_MAX_RETRY_COUNT, 3);
	}

	/**
	 * Relative names resolve against the folder of c4wsConfigFile. For example,
	 * ../shared/webuiProperties.xml next to /conf/c4wsProperties.xml becomes
	 * /shared/webuiProperties.xml after canonicalization. If canonicalization fails, the
	 * uncanonical path is kept. If the c4ws file has no parent, the name is taken relative to the
	 * working directory.
	 */
	private File getLNUIConfigFileOrDefault(String fileName)
	{
		File webuiPropertiesFile = null;

		if (fileName != null)
		{
			// Define the lnuiProperties config file
			webuiPropertiesFile = new File(fileName);

			if (! webuiPropertiesFile.isAbsolute()) {
				// Relative to the folder of the c4ws configuration file
				webuiPropertiesFile = new File(this.c4wsConfigFile.getParentFile(), fileName);
				try {
					webuiPropertiesFile = webuiPropertiesFile.getCanonicalFile();
				} catch (Exception e) {
					// Ignore and use original value
				}
			}
		}
		else
		{
			// Default 'webuiProperties.xml' next to the c4ws configuration file
			webuiPropertiesFile = new File(this.c4wsConfigFile.getParentFile(), WEBUI_PROPERTIES_XML);
		}

		return webuiPropertiesFile;
	}

	/**
	 * Get the current value as it is withheld by the c4wsProperties.xml file or the lnuiProperties.xml file (<code>defaultValue</code> when not found)
	 * @param key the key to look up
	 * @param defaultValue the value to return when the key is not found
	 * @return the value detected
	 */
	private String getValue(final String key,  final String defaultValue)
	{
		// c4wsProperties.xml wins: any non-null value there, even an empty string, hides the
		// lnuiProperties value. This class reads lnuiConfiguration but never changes it.
		String result = this.c4wsConfiguration.getString(key);
		if (result == null)
		{
			// Check the lnuiProperties too
			result = this.lnuiConfiguration.getString(key);
		}

		if (result == null)
		{
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Straightforward setter for this c4wsProperties.xml. The key will be removed in case it is being set to {@code null} (rather then an empty string).
	 * <p>
	 * These values will just be stored in the c4wsProperties.xml only.
	 * <p>
	 * NOTE: These changes will not take effect until they have been saved (@see {@link #save()}.
	 * @param key the name of the key to be changed
	 * @param value the new value (or {@code null} when the key should be removed completely)
	 */
	private void setC4WSOnlyValue(final String key, final String value)
	{
		if (value == null)
		{
			// Explicit request to remove a key
			this.c4wsConfiguration.clearProperty(key);
		}
		else
		{
			// Set (or create) the value
			this.c4wsConfiguration.setProperty(key, value);
		}
	}

	/**
	 * Set the value for <code>key</code> to <code>newValue</code> in the correct properties file.
	 * <p> The value is saved in the <code>c4wsProperties.xml</code> only <u>if</u> it is different from the value found in the
	 * <code>lnuiProperties.xml</code> file. If the new value does not differ then it will be removed
	 * from the local configuration file.
	 * <p>
	 * NOTE: These changes will not take effect until they have been saved (@see {@link #save()}.
	 * @param key the name of the key to be changed
	 * @param newValue the new value
	 */
	private void setCombinedValue(final String key, final String newValue)
	{
		// If the LN-UI reference has the same value, we don't need a specific
		// local discriminator
		final String commonValue = this.lnuiConfiguration.getString(key, null);

		// Example: lnuiProperties has host "srv1". Setting "srv1" removes the local entry, so the
		// reference value is read back. Setting "srv2" stores it locally, and it wins in getValue.
		// A null newValue never matches, so it always goes to setProperty.
		if (commonValue != null && commonValue.equals(newValue))
		{
			// Same value in both files. Remove from local configuration
			this.c4wsConfiguration.clearProperty(key);
		}
		else
		{
			// Either not present in the LN-UI configuration, or it does not match ...; Set the value
			this.c4wsConfiguration.setProperty(key, newValue);
		}
	}

	/**
	 * Set the value for <code>key</code> to <code>newValue</code> in the correct properties file.
	 * @see #setCombinedValue(String, String)
	 * @param key the name of the key to be changed
	 * @param newValue the new value
	 */
	private void setCombinedIntValue(final String key, final int newValue)
	{
		// If the LN-UI reference has the same value, we don't need a specific
		// local discriminator
		final int commonValue = this.lnuiConfiguration.getInt(key, Integer.MIN_VALUE);

		// A key missing from lnuiProperties reads as Integer.MIN_VALUE, so any other value is
		// stored locally. A matching value is removed so the reference value shows through.
		if (commonValue == newValue)
		{
			// Same value in both files. Remove from local configuration
			this.c4wsConfiguration.clearProperty(key);
		}
		else
		{
			// Either not present in the LN-UI configuration, or it does not match ...; Set the value
			this.c4wsConfiguration.setProperty(key, newValue);
		}
	}

	/**
	 * Decrypt the encrypted value in the key (if that is at all possible).
	 * A value stored with the cleartext attribute is returned as is.
	 * @param key the key containing the encrypted data
	 * @param defaultValue the value to be used when the key has not been set
	 * @return the decrypted value
	 */
	private String getDecryptedValue(final String key, final String defaultValue)
	{
		// First check if it was stored in cleartext mode
		String value = getValue(key + ATTR_CLEARTEXT, null);

		// The cleartext variant is read first and returned as is, so it hides any encrypted value
		// under the same key. Otherwise the stored value, or defaultValue when absent, is
		// decrypted. A value that fails with IllegalArgumentException is returned unchanged, so a
		// plain value without the attribute still reads back. An empty string is returned without
		// decryption.
		if (value == null)
		{
			// Check if it was configured as encrypted
			value = getValue(key, null);
			if (value == null)
			{
				value = defaultValue;
			}
			if (value != null && value.length() > 0)
			{
				try {
					value = PasswordEncryption.getDecryptedPasswords(value);
				} catch (IllegalArgumentException e) {
					// Return unchanged value
				}
			}
		}

		return value;
	}

	/**
	 * Get the encrypted value of the specified key. A value on the key with '<code>cleartext=true</code>' is encrypted;
	 * otherwise the regular (already encrypted) value is returned.
	 * @param key the key containing the data
	 * @param defaultValue the value to be returned when the key has not been set
	 * @return the encrypted value
	 */
	private String getEncryptedValue(final String key, final String defaultValue)
	{
		// First check if it was stored in cleartext mode
		String value = getValue(key + ATTR_CLEARTEXT, null);

		if (value != null )
		{
			// Apply encryption to the cleartext value
			if (value.isEmpty())
			{
				// Well, that was easy ...
				value = "";
			}
			else
			{
				value = PasswordEncryption.getEncryptionPassword(value);
			}
		}
		else
		{
			// Get the regular value
			value = getValue(key, defaultValue);
		}

		return value;
	}

	/**
	 * Get the current value as it is withheld by the c4wsProperties.xml file or the lnuiProperties.xml file (<code>defaultValue</code> when not found)
	 * @param key the key to look up
	 * @param defaultValue the value to return when the key is not found
	 * @return the value detected
	 */
	private long getLongValue(final String key,  final long defaultValue)
	{
		long result = defaultValue;

		// getLong without a default throws for a missing or non-numeric key. Either case falls
		// back to lnuiProperties, and then to defaultValue.
		try {
			// Ensure that the c4wsProperties.xml file is checked first
			result = this.c4wsConfiguration.getLong(key);
		} catch (Exception e) {
			// Not present (or not a number) in c4wsProperties.xml; use the lnuiProperties.xml value
			result = this.lnuiConfiguration.getLong(key, defaultValue);
		}

		return result;
	}

	/**
	 * Get the current value as it is withheld by the c4wsProperties.xml or lnuiProperties.xml file (<code>defaultValue</code> when not found)
	 * @param key the key to look up
	 * @param defaultValue the value to return when the key is not found
	 * @see #getLongValue(String, long)
	 * @return the value detected
	 */
	private int getIntValue(final String key,  final int defaultValue)
	{
		return ((int) this.getLongValue(key, defaultValue));
	}

	/**
	 * Get an xpath expression from the template. The <code>%s</code> in the <code>template</code> is replaced by <code>environmentName</code>
	 * @param template the xpath template
	 * @param environmentName the environment name
	 * @return the correctly formatted xpath expression
	 */
	private String getEnvironmentXPath(final String template, final String environmentName)
	{
		return String.format(template, environmentName);
	}

	/** Get the environmentName for the specified connectionpoint ("backends").
	 * @param connectionpoint the connectionpoint name
	 * @return the environment name, or an empty string when the connectionpoint is not defined
	 */
	private String getEnvironmentIdForConnectionpoint(String connectionpoint)
	{
		// This template quotes the name with double quotes, unlike the environment templates.
		// Callers test for the empty-string default to detect an unmapped connection point.
		return getValue(String.format("%s[@name=\"%s\"]/@ref", KEY_BACKEND, connectionpoint), "");
	}

	/**
	 * Create an XMLConfiguration instance initialized with the specified configuration file.
	 * Set the encoding to UTF_8 and don't permit multi-value parsing (delimiters).
	 * Also, force the expression engine to XPathExpressionEngine
	 * @param xmlFile the file to load
	 * @param defaultRootNode the root element name used when the file cannot be loaded
	 * @return the configuration
	 */
	private static XMLConfiguration createXMLConfiguration(final File xmlFile, final String defaultRootNode)
	{
		// Configuration XML file
		final XMLConfiguration configProperties = new XMLConfiguration();
		configProperties.setEncoding("UTF-8");
		// Without this, a value containing the list delimiter, a comma by default, would be split
		// into several values.
		configProperties.setDelimiterParsingDisabled(true);
		// Every key in this class, including the [@name='...'] predicates and last(), is an XPath
		// expression and depends on this engine.
		configProperties.setExpressionEngine(new XPathExpressionEngine());

		// A zero-length file is treated as missing, so it yields an empty configuration rather
		// than a parse error.
		if (xmlFile != null && xmlFile.exists() && xmlFile.length() > 0 )
		{
			try {
				configProperties.load(xmlFile);
			} catch (ConfigurationException e) {
				// Reset and assign the default rootnode
				configProperties.clear();
				// An unreadable file also yields an empty configuration with the expected root
				// element. The error is not passed to the caller.
				configProperties.setRootElementName(defaultRootNode);
			}
		}
		else
		{
			// Assign the default rootnode
			configProperties.setRootElementName(defaultRootNode);
		}

		return configProperties;
	}

	/**
	 * Specialized exception to flag an {@code update} problem
	 */
	public class UpdateException extends Exception
	{
		/**
		 * This is a non-static inner class, so an instance can only be created with an enclosing
		 * C4WSProperties instance.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor that adds a concise overview of the error along with the {@code Throwable} that caused this exception.
		 * @param message the detail text of the error
		 * @param cause the {@code Throwable} that caused the problem
		 */
		public UpdateException(String message, Throwable cause)
		{
			super(message, cause);
		}

		/**
		 * Constructor that adds a concise overview of the error.
		 * @param message the detail text of the error
		 */
		public UpdateException(String message)
		{
			super(message);
		}
	}
}
