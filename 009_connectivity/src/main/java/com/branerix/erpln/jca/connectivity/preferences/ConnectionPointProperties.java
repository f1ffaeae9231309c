/*
 * Wraps a connection point name and a preference store and reads each setting on demand, building
 * the key from the name and the setting. Nothing is cached, so every getter sees the store's
 * current value. All values come back as strings, ports and counts included.
 */
package com.branerix.erpln.jca.connectivity.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The settings of one connection point as the plug-in's preference store holds them: each under
 * the key "<connection point name>.<setting>", for example "LN.hostName". A setting that is not
 * stored reads as the empty string.
 */
public class ConnectionPointProperties {
	/**
	 * Setting suffixes: the full key is the connection point name, a dot and one of these.
	 */
	public static final String HOST_NAME       = "hostName";
	public static final String ACTIVATION_TYPE = "activationType";
	public static final String PORT            = "port";
	public static final String BSE             = "bse";
	public static final String BSHELL          = "bshell";
	public static final String ENVIRONMENT     = "environment";
	public static final String TRACE_BACKEND   = "traceBackend";
	public static final String USER            = "user";
	public static final String PASSWORD        = "password";
	public static final String COMPANY         = "company";
	public static final String MAX_CONNECTIONS = "maxConnections";
	public static final String MAX_REFERENCES  = "maxReferences";
	public static final String TIMER_DELAY     = "timerDelay";
	public static final String SHARED_WITH     = "sharedWith";

	private String mName;
	private IPreferenceStore mStore;

	public ConnectionPointProperties(String iName, IPreferenceStore iStore) {
		mName = iName;
		mStore = iStore;
	}

	/**
	 * Reads the store on each call; for a key that is not stored, getString returns the store's
	 * default, which is the empty string unless a default was registered for that key.
	 */
	private String get(String iSetting) {
		return mStore.getString(mName + "." + iSetting);
	}

	public String getName() {
		return mName;
	}

	public String getHostName() {
		return get(HOST_NAME);
	}

	public String getActivationType() {
		return get(ACTIVATION_TYPE);
	}

	public String getPort() {
		return get(PORT);
	}

	public String getBse() {
		return get(BSE);
	}

	public String getBshell() {
		return get(BSHELL);
	}

	public String getEnvironment() {
		return get(ENVIRONMENT);
	}

	public String getTraceBackend() {
		return get(TRACE_BACKEND);
	}

	public String getUser() {
		return get(USER);
	}

	public String getPassword() {
		return get(PASSWORD);
	}

	public String getCompany() {
		return get(COMPANY);
	}

	public String getMaxConnections() {
		return get(MAX_CONNECTIONS);
	}

	public String getMaxReferences() {
		return get(MAX_REFERENCES);
	}

	public String getTimerDelay() {
		return get(TIMER_DELAY);
	}

	public String getSharedWith() {
		return get(SHARED_WITH);
	}

	/**
	 * @return true when this point takes its connection settings from another point
	 */
	public boolean hasSharedWith() {
		// Relies on an unset sharedWith reading as empty rather than null, so any non-empty text,
		// even blanks, counts as shared.
		return getSharedWith().length() > 0;
	}
}
