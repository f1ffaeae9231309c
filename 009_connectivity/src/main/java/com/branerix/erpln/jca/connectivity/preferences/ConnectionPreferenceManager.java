package com.branerix.erpln.jca.connectivity.preferences;

import com.branerix.erpln.jca.connectivity.JCAPlugin;

/**
 * Reads connection points from the preference store of the connectivity plug-in, where the plug-in
 * com.branerix.erpln.jca.ui keeps them (see ConnectionPointProperties for the keys).
 */
public class ConnectionPreferenceManager {

	/**
	 * @param iName name of the connection point
	 * @return its settings; all empty when no such point is stored
	 */
	public ConnectionPointProperties getConnectionPointProperties(String iName) {
		return new ConnectionPointProperties(iName, JCAPlugin.getDefault().getPreferenceStore());
	}
}
