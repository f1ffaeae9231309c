package com.branerix.erpln.connectivity.activation;

import com.branerix.erpln.jca.IExternalActivation;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPointProperties;
import com.branerix.erpln.jca.connectivity.preferences.ConnectionPreferenceManager;

import org.apache.log4j.Logger;

/**
 * External activation of "BW" connection points, which JCAPlugin hands to the adapter as
 * "EA:<connection point name>". The backend of such a point is started outside Eclipse and
 * listens on the host and port of the point; this returns that address to the adapter.
 */
public class ExternalActivationImpl implements IExternalActivation {

	private static Logger LOG = Logger.getLogger(ExternalActivationImpl.class);

	private static final String EA_PREFIX = "EA:";

	public String startBackend(String activationString) {
		String name = activationString.substring(EA_PREFIX.length());
		ConnectionPointProperties props = new ConnectionPreferenceManager().getConnectionPointProperties(name);
		String backend = "tcp://" + props.getHostName() + ":" + props.getPort();
		LOG.info("backend of connection point " + name + ": " + backend);
		return backend;
	}
}
