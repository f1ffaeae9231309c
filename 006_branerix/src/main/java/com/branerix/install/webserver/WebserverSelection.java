package com.branerix.install.webserver;

import com.branerix.install.InstallerSupport;

/**
 * The web server chosen to host the web application.
 */
public class WebserverSelection {

    /** "WEBSERVER_TOMCAT" or "WEBSERVER_JBOSS", as variable C4WS_U_WEBSERVER holds it. */
    public static String GetSelectedWebserver(InstallerSupport support) {
        return support.substitute("C4WS_U_WEBSERVER");
    }
}
