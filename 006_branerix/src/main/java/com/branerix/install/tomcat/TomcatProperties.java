/*
 * Maps the field names of Tomcat's Properties.txt to the installer variables that hold their
 * values; getPropertiesMap returns a fresh map on each call.
 */
package com.branerix.install.tomcat;

import com.branerix.install.base.BaseProperties;

import java.util.Properties;

/**
 * The fields of Tomcat's Properties.txt and the installer variables that hold them.
 */
public class TomcatProperties extends BaseProperties {

    public Properties getPropertiesMap() {
        return defineUserPropertiesMap();
    }

    /**
     * Static so the map can be had without an instance; keys are the file's field names and values
     * are variable names.
     */
    public static Properties defineUserPropertiesMap() {
        Properties propsMap = new Properties();
        propsMap.put("tomcatversion", "TOMCAT_TOMCATVERSION");
        propsMap.put("http_port", "TOMCAT_U_HTTP_PORT");
        propsMap.put("shutdown_port", "TOMCAT_U_SHUTDOWN_PORT");
        propsMap.put("ajp_port", "TOMCAT_U_AJP_PORT");
        propsMap.put("service_name", "TOMCAT_SERVICE_NAME");
        return propsMap;
    }
}
