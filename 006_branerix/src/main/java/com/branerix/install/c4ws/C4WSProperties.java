package com.branerix.install.c4ws;

import com.branerix.install.base.BaseProperties;

import java.util.Properties;

public class C4WSProperties extends BaseProperties {

    public static final String CONFIG_DIR = "C4WS_CONFIG_DIR";
    public static final String U_CONFIG_DIR = "C4WS_U_CONFIG_DIR";
    
    public static final String WEBSERVER = "C4WS_WEBSERVER";
    public static final String U_WEBSERVER = "C4WS_U_WEBSERVER";
    
    public static final String U_USER_NAME = "C4WS_U_USER_NAME";
    public static final String U_PASSWORD = "C4WS_U_PASSWORD";
    public static final String U_PASSWORD_VERIFY = "C4WS_U_PASSWORD_VERIFY";
    
    public static final String CERTFOLDER = "C4WS_CERTFOLDER";
    public static final String U_CERTFOLDER = "C4WS_U_CERTFOLDER";
    
    public static final String USERSTORE = "C4WS_USERSTORE";
    public static final String U_USERSTORE = "C4WS_U_USERSTORE";
    
	public static final String U_USERSTOREPW = "C4WS_U_USERSTOREPW";
	public static final String U_USERSTOREPW_VERIFY = "C4WS_U_USERSTOREPW_VERIFY";
	
    public static final String TRUSTSTORE = "C4WS_TRUSTSTORE";
    public static final String U_TRUSTSTORE = "C4WS_U_TRUSTSTORE";
 
	 public static final String U_TRUSTSTOREPW = "C4WS_U_TRUSTSTOREPW";
	 public static final String U_TRUSTSTOREPW_VERIFY = "C4WS_U_TRUSTSTOREPW_VERIFY";
    
    /**
     * Prefix for the user-entered variables. CertificatesPanel appends Props enum names to it, so
     * U_ + "CERTFOLDER" gives C4WS_U_CERTFOLDER, and these constants must keep that pattern.
     */
    public static final String U_ = "C4WS_U_";    

    /**
     * Each call builds a new map, so a caller changing it does not affect later callers.
     */
    public Properties getPropertiesMap() {
        
        return definePropertiesMap();
        
    }
    
    /**
     * Map containing pairs of fields (keys) that should be stored/read
     * the first key-value pair is name of the field in configuration file, 
     * the second key-value is name of the property in m_InstallerSupport that keeps its value 
     * 
     * Makes all the work if contstant name is the same as field in the properties file but with prefix C4WS_ (e.g. user_name = C4WS_USER_NAME) 
     * For different properties value, specify property value as second value
     */
    public static Properties definePropertiesMap() {

        Properties propsMap = new Properties();
        propsMap.put("config_dir", CONFIG_DIR);     // name of property in install config file, name of property in Installer support
        
        //WebServer properties
        propsMap.put("webserver", WEBSERVER);
        
        //Certificate properties
        propsMap.put("certfolder", C4WSProperties.CERTFOLDER);
        // CertificatesPanel matches these values against "C4WS_" + a Props name, so USERSTORE must
        // stay C4WS_USERSTORE and so on.
        propsMap.put("userstore", C4WSProperties.USERSTORE);
        propsMap.put("truststore", C4WSProperties.TRUSTSTORE);
        
        return propsMap;
        
    }

    /**
     * Uses the same keys as definePropertiesMap but points at the C4WS_U_ variables. C4WSUtils
     * writes Properties.txt from this map, and CertificatesPanel reads it back with the keys of
     * definePropertiesMap, so the key strings of both maps must match.
     */
    public static Properties defineUserPropertiesMap() {

        Properties propsMap = new Properties();
        propsMap.put("config_dir", U_CONFIG_DIR);     
        
        //WebServer properties
        propsMap.put("webserver", U_WEBSERVER);
        
        //Certificate properties
        propsMap.put("certfolder", C4WSProperties.U_CERTFOLDER);
        propsMap.put("userstore", C4WSProperties.U_USERSTORE);
        propsMap.put("truststore", C4WSProperties.U_TRUSTSTORE);

        return propsMap;
        
    }
    
}
