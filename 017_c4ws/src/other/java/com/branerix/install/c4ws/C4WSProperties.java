/*
 * Defines the installer variable names used by the c4ws unit and builds maps from short property
 * keys to those names. One map points at the plain variables and one at their user-entered U_
 * counterparts; C4WSUtils reads the user map when it writes the property file.
 */
package com.branerix.install.c4ws;

import com.branerix.install.base.BaseProperties;

import java.util.Properties;

public class C4WSProperties extends BaseProperties {

	public final static String CONFIG_DIR = "C4WS_CONFIG_DIR";
	public final static String U_CONFIG_DIR = "C4WS_U_CONFIG_DIR";
	public final static String WEBSERVER = "C4WS_WEBSERVER";
	public final static String U_WEBSERVER = "C4WS_U_WEBSERVER";

	public final static String U_USER_NAME = "C4WS_U_USER_NAME";
	public final static String U_PASSWORD = "C4WS_U_PASSWORD";
	public final static String U_PASSWORD_VERIFY = "C4WS_U_PASSWORD_VERIFY";
	public final static String USERSTORE = "C4WS_USERSTORE";
	public final static String U_USERSTORE = "C4WS_U_USERSTORE";

	public final static String U_ = "C4WS_U_";

	/**
	 * Each call builds a new Properties object through the static method, so a caller can change
	 * the returned map without affecting later calls.
	 */
	public Properties getPropertiesMap() {
		return definePropertiesMap();
	}

	public static Properties definePropertiesMap() {
		Properties properties = new Properties();
		properties.put("config_dir", CONFIG_DIR);
		properties.put("webserver", WEBSERVER);
		return properties;
	}

	public static Properties defineUserPropertiesMap() {
		Properties properties = new Properties();
		properties.put("config_dir", U_CONFIG_DIR);
		properties.put("webserver", U_WEBSERVER);
		return properties;
	}

}
