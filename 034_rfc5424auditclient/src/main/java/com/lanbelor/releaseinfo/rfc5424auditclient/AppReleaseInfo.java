/*
 * Supplies fixed release metadata (project, version, build details and contact) through overrides
 * of the ReleaseInfo getters, each returning a static field set when the class loads. The main
 * method hands this class to JReleaseInfoViewer and shows plain text when the first argument is
 * "-t", or the info display otherwise.
 */
package com.lanbelor.releaseinfo.rfc5424auditclient;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {
    
    /**
     * The literal is milliseconds since the epoch, as the Date constructor expects, and
     * getBuildDate returns this same instance to every caller.
     */
    private static java.util.Date buildDate = new java.util.Date(1745337499956l);
    @Override
    public java.util.Date getBuildDate() {
         return buildDate;
    }

    private static String project = "RFC5424AuditClient";
    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "2025-04-22T15:52:56Z";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";
    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@vendor.example";
    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "6.0.0";
    @Override
    public String getVersion() {
        return version;
    }

    private static String company = "Example Vendor Ltd.";
    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "build-host.example 203.0.113.57";
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "1928";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() {
        return home;
    }
   
    public static void main(String[] args) throws Exception {
        // The length check runs first, so args[0] is never read from an empty array; no arguments,
        // or any other first argument, leads to showInfo.
        if( args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view;
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view;
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
