/*
 * Supplies fixed release metadata for the AuditClientConfiguration project by overriding the
 * ReleaseInfo getters. Each getter returns a private static field set once when the class loads.
 * The main method hands this class to a JReleaseInfoViewer and picks its text or info display from
 * the command line.
 */
package com.lanbelor.releaseinfo.auditclientconfiguration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Built from a fixed millisecond count since the epoch. The getter returns this shared Date
     * instance itself, so a caller that changes it alters what every later call sees.
     */
    private static java.util.Date buildDate = new java.util.Date( 1745337485148L );

    @Override
    public java.util.Date getBuildDate() {
        return buildDate;
    }

    private static String project = "AuditClientConfiguration";

    @Override
    public String getProject() {
        return project;
    }

    /**
     * Kept as ISO-8601 UTC text apart from buildDate, and nothing here ties the two values
     * together.
     */
    private static String buildTimeStamp = "2025-04-22T15:52:56Z";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Company GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@company.example";

    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "6.0.0";

    @Override
    public String getVersion() {
        return version;
    }

    private static String company = "Example Company GmbH.";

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

    private static String home = "http://www.company.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // The length check runs first so that an empty argument array falls to showInfo instead of
        // failing on args[0]. Any first argument other than exactly "-t" also goes to showInfo.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
