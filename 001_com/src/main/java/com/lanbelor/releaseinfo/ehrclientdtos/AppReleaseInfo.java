/*
 * Holds fixed build metadata as static fields and exposes each value through an instance getter.
 * Every instance therefore reports the same data. When run, main passes this class to a viewer and
 * either prints the data as text or shows it, depending on the first command-line argument.
 */
package com.lanbelor.releaseinfo.ehrclientdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

public AppReleaseInfo() {
    super();
}


    /**
     * Each static field is set once at class load and read by the getter below it, so changing a
     * value means editing its initializer here.
     */
    static private Date buildDate          = new Date(1745337599629L);
public Date getBuildDate() {
    return buildDate;
}
    static private String project          = "EhrClientDTOs";
public String getProject() {
    return project;
}
    static private String buildTimeStamp   = "2025-04-22T15:52:56Z";
public String getBuildTimeStamp() {
    return buildTimeStamp;
}
    static private String copyright        = "Example Vendor GmbH.";
public String getCopyright() {
    return copyright;
}
    static private String mail             = "office@example-vendor.example";
public String getMail() {
    return mail;
}
    static private String version          = "6.0.0";
public String getVersion() {
    return version;
}
    static private String company          = "Example Vendor GmbH.";
public String getCompany() {
    return company;
}
    static private String buildHost        = "build-host.example 172.31.4.57";
public String getBuildHost() {
    return buildHost;
}
    static private String buildNumber      = "1928";
public String getBuildNumber() {
    return buildNumber;
}
    static private String home             = "http://www.example-vendor.example";
public String getHome() {
    return home;
}

public static void main(String args[]) throws Exception {

    // The length check runs first so that an empty argument list never reaches args[0]. Only an
    // exact "-t" selects text output, and any other argument falls through to showInfo.
    if (args.length != 0 && args[0].equals("-t")) {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
    } else {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
    }
}
}
