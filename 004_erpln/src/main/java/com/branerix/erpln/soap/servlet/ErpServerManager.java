package com.branerix.erpln.soap.servlet;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.c4ws.util.LNEnvironment;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Provides methods for retrieving LN connection parameters from the
 * servlet context and updating the C4WS properties.
 */
public class ErpServerManager {

	private static Logger LOG = ESAPI.getLogger(ErpServerManager.class);

	private C4WSPropertiesManager propertiesManager;

	/**
	 * Constructor.
	 * 
	 * @param context the servlet context
	 */
	public ErpServerManager(ServletContext context) {
		LOG.debug(Logger.EVENT_UNSPECIFIED, "ErpServerManager constructor");

		// The properties manager must already be stored under this attribute; if it is absent,
		// every later method fails with a NullPointerException, and an object of another type
		// fails here with a ClassCastException.
		propertiesManager = (C4WSPropertiesManager) context
				.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");
	}

	/**
	 * List connection point names.
	 * 
	 * @return an array of connection point names
	 */
	public String[] listConnectionPointNames() {
		// The mapping is a SortedMap from connection point name to environment ID, so the names
		// come back in ascending order.
		Set<String> nameSet = propertiesManager.getProperties()
				.getEnvironmentMapping().keySet();
		return nameSet.toArray(new String[nameSet.size()]);
	}

	/**
	 * Retrieve LN environment by connection point name.
	 * 
	 * @param connectionpointName
	 *            the connection point name
	 * @return an {@code LNEnvironment} object, if found
	 */
	public LNEnvironment getEnvironmentForCP(String connectionpointName) {
		if (LOG.isDebugEnabled())
			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format(
					"Retrieving LN environment for connection point '%s'",
					connectionpointName));

		// An unmapped name yields a null ID, which is passed on as is. A missing environment is
		// logged as a warning and returned as null, not thrown.
		String environmentID = propertiesManager.getProperties()
				.getEnvironmentMapping().get(connectionpointName);

		LNEnvironment environment = propertiesManager.getProperties()
				.getEnvironmentForID(environmentID);

		if (environment == null)
			LOG.warning(Logger.EVENT_UNSPECIFIED, String.format(
					"Unable to find LN environment for connection point '%s'",
					connectionpointName));

		return environment;
	}

	/**
	 * Retrieve LN environment by environment ID.
	 * 
	 * @param environmentID
	 *            the environment ID
	 * @return an {@code LNEnvironment} object, if found
	 */
	public LNEnvironment getEnvironmentForID(String environmentID) {
		if (LOG.isDebugEnabled())
			LOG.debug(Logger.EVENT_UNSPECIFIED,
					String.format("Retrieving LN environment named '%s'",
							environmentID));

		LNEnvironment environment = propertiesManager.getProperties()
				.getEnvironmentForID(environmentID);

		if (environment == null)
			LOG.warning(Logger.EVENT_UNSPECIFIED,
					String.format("Unable to find LN environment named '%s'",
							environmentID));

		return environment;
	}

	/**
	 * Add the given LN environment using the given connection point name.
	 * 
	 * @param connectionpointName
	 *            the connection point name
	 * @param environment
	 *            the environment object
	 */
	public void addEnvironment(String connectionpointName,
			LNEnvironment environment) {
		// The environment's name is its ID. Adding under an existing name replaces that
		// environment, and the connection point is then mapped to it.
		String environmentID = environment.getName();

		if (LOG.isDebugEnabled())
			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format(
					"Adding LN environment '%s' for connection point '%s'",
					environmentID, connectionpointName));

		// All edits go to this editable properties object and are written by the single
		// saveProperties call at the end.
		C4WSProperties properties = propertiesManager.getEditableProperties();

		properties.setEnvironmentForID(environmentID, environment);
		properties.addEnvironmentMapping(connectionpointName, environmentID);

		// A Cloud or IMS default that is unset or no longer resolves is pointed at the newly added
		// environment, so the first environment added becomes the default. The Cloud default is
		// touched only while Cloud support is enabled.
		if (properties.isCloudEnabled()) {
			String cloudEnv = properties.getCloudEnvironmentID();

			if (cloudEnv == null || getEnvironmentForID(cloudEnv) == null)
				properties.setCloudEnvironmentID(environmentID);
		}

		String imsEnv = properties.getIMSEnvironmentID();

		if (imsEnv == null || getEnvironmentForID(imsEnv) == null)
			properties.setIMSEnvironmentID(environmentID);

		// A failed save is only logged; the caller is not told.
		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			LOG.error(Logger.EVENT_FAILURE, "Adding LN environment failed.", e);
		}
	}

	/**
	 * Modify the given LN environment.
	 * 
	 * @param environment
	 *            the changed environment object
	 */
	public void modifyEnvironment(LNEnvironment environment) {
		String environmentID = environment.getName();

		if (LOG.isDebugEnabled())
			LOG.debug(Logger.EVENT_UNSPECIFIED,
					String.format("Modifying LN environment '%s'",
							environmentID));

		C4WSProperties properties = propertiesManager.getEditableProperties();

		// Replaces the environment stored under its name; connection point mappings and the Cloud
		// and IMS defaults stay as they are.
		properties.setEnvironmentForID(environmentID, environment);

		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			LOG.error(Logger.EVENT_FAILURE, "Modifying LN environment failed.",
					e);
		}
	}

	/**
	 * Delete the LN environment pointed to by the given connection point name.
	 * 
	 * @param connectionpointName
	 *            the name of the connection point to remove
	 */
	public void removeEnvironment(String connectionpointName) {
		if (LOG.isDebugEnabled())
			LOG.debug(
					Logger.EVENT_UNSPECIFIED,
					String.format(
							"Removing LN environment for connection point '%s'",
							connectionpointName));

		C4WSProperties properties = propertiesManager.getEditableProperties();
		String environmentID = properties.getEnvironmentMapping().get(
				connectionpointName);

		properties.removeEnvironment(environmentID);
		properties.removeConnectionpoint(connectionpointName);

		// If the removed environment was the Cloud or IMS default, the first remaining environment
		// takes over. With none left, the default becomes null and nothing is logged.
		if (properties.isCloudEnabled()
				&& environmentID != null
				&& environmentID.equals(properties.getCloudEnvironmentID())) {
			String envName = properties.getFirstEnvironmentID(true);
			properties.setCloudEnvironmentID(envName);

			if (envName != null && LOG.isDebugEnabled())
				LOG.debug(
						Logger.EVENT_UNSPECIFIED,
						String.format(
								"Cloud environment was removed -- "
										+ "Now using LN environment '%s' as Cloud environment",
								envName));
		}

		if (environmentID != null
				&& environmentID.equals(properties.getIMSEnvironmentID())) {
			String envName = properties.getFirstEnvironmentID(true);
			properties.setIMSEnvironmentID(envName);

			if (envName != null && LOG.isDebugEnabled())
				LOG.debug(
						Logger.EVENT_UNSPECIFIED,
						String.format(
								"IMS environment was removed -- "
										+ "Now using LN environment '%s' as IMS environment",
								envName));
		}

		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			LOG.error(Logger.EVENT_FAILURE, "Removing LN environment failed.",
					e);
		}
	}

	/**
	 * Retrieve an array containing the names of all LN environments that are
	 * not at least once referenced by a connection point name.
	 * 
	 * @return an array of environment names
	 */
	public String[] getUnmappedEnvironments() {
		// A TreeSet, so the result is sorted and each name appears once, even if several
		// connection points share an environment.
		SortedSet<String> environmentNames = new TreeSet<String>();
		C4WSProperties properties = propertiesManager.getProperties();

		environmentNames.addAll(properties.getAllEnvironments());
		environmentNames
				.removeAll(properties.getEnvironmentMapping().values());

		return environmentNames.toArray(new String[environmentNames.size()]);
	}

	/**
	 * Retrieve the environment ID for the given connection point name. If no
	 * environment is referenced by the given connection point name, the
	 * connection point name itself is returned if no environment exists with
	 * such an ID. If such an environment already exists, a numeric fragment is
	 * appended to the name until a name not yet in use is found.
	 * 
	 * @param connectionpointName
	 *            the name of the connection point
	 * @return the ID of the environment referenced by this connection point, or
	 *         the connection point name if no environment is referenced
	 */
	public String getEnvironmentIDForCP(String connectionpointName) {
		C4WSProperties properties = propertiesManager.getProperties();
		String envID = properties.getEnvironmentMapping().get(
				connectionpointName);

		if (envID == null) {
			envID = connectionpointName;
			List<String> existingEnvironments = properties
					.getAllEnvironments();

			// The counter is always appended to the original name: with "cp" and "cp_1" taken the
			// result is "cp_2", not "cp_1_1".
			for (int i = 1; existingEnvironments.contains(envID); i++)
				envID = String.format("%s_%d", connectionpointName, i);
		}

		return envID;
	}

	/**
	 * Retrieve the name of the connection point referencing the given
	 * environment ID. If no connection point references the given environment
	 * ID, the environment ID with spaces replaced by underscores is returned if
	 * no connection point of that name exists. Otherwise a numeric fragment
	 * will be appended to the sanitized environment ID until a connection point
	 * name that is not yet in use is found.
	 * 
	 * @param environmentID
	 *            the ID of the environment in question
	 * @return the name of the connection point referencing this environment, or
	 *         the sanitized environment ID if no connection point references
	 *         the environment
	 */
	public String getCPForEnvironmentID(String environmentID) {
		C4WSProperties properties = propertiesManager.getProperties();
		SortedMap<String, String> environmentMapping = properties
				.getEnvironmentMapping();

		// Keys iterate in ascending order, so when several connection points map to the ID, the
		// alphabetically first one is returned.
		for (String key : environmentMapping.keySet())
			if (environmentMapping.get(key).equals(environmentID))
				return key;

		// Spaces become underscores, e.g. "My Env" gives "My_Env", then "My_Env_1", "My_Env_2"
		// while those names are already mapped.
		String cpName = environmentID.replace(' ', '_');

		for (int i = 1; environmentMapping.containsKey(cpName); i++)
			cpName = String.format("%s_%d", environmentID.replace(' ', '_'), i);

		return cpName;
	}

	/**
	 * Retrieve the ID of the environment which is configured to be the Cloud
	 * environment.
	 * 
	 * @return the ID of the Cloud environment
	 */
	public String getCloudEnvironmentID() {
		C4WSProperties properties = propertiesManager.getProperties();
		return properties.getCloudEnvironmentID();
	}

	/**
	 * Set which environment should be used as Cloud environment.
	 * 
	 * @param id
	 *            the ID of the environment
	 */
	public void setCloudEnvironmentID(String id) {
		C4WSProperties properties = propertiesManager.getEditableProperties();

		// Saved immediately; the ID is not checked against the existing environments.
		properties.setCloudEnvironmentID(id);

		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			LOG.error(Logger.EVENT_FAILURE, "Setting Cloud environment failed.", e);
		}
	}

	/**
	 * Retrieve the ID of the environment which is configured to be the IMS
	 * environment.
	 * 
	 * @return the ID of the IMS environment
	 */
	public String getIMSEnvironmentID() {
		C4WSProperties properties = propertiesManager.getProperties();
		return properties.getIMSEnvironmentID();
	}

	/**
	 * Set which environment should be used as IMS environment.
	 * 
	 * @param id
	 *            the ID of the environment
	 */
	public void setIMSEnvironmentID(String id) {
		C4WSProperties properties = propertiesManager.getEditableProperties();

		properties.setIMSEnvironmentID(id);

		try {
			propertiesManager.saveProperties(properties);
		} catch (C4WSProperties.UpdateException e) {
			LOG.error(Logger.EVENT_FAILURE, "Setting IMS environment failed.", e);
		}
	}

	/**
	 * Determine whether Cloud support is enabled.
	 * 
	 * @return true if Cloud support is enabled
	 */
	public boolean isCloudEnabled() {
		C4WSProperties properties = propertiesManager.getProperties();
		return properties.isCloudEnabled();
	}

}
