/*
 * Fixed release metadata is held in private static fields, and each is returned unchanged by an
 * override of a ReleaseInfo getter. The main method passes this class to JReleaseInfoViewer, which
 * either prints text or shows the viewer, depending on the first argument.
 */
package com.lanbelor.releaseinfo.restfulatnaclientconfiguration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/* Implements some methods defined by abstract base class (info provider corresponding interface) */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The long is a millisecond count since the epoch, as the Date constructor takes it, and it is
     * stored apart from buildTimeStamp below.
     */
    private static Date buildDate = new Date(1745337492583L);
    @Override
    public Date getBuildDate() { return buildDate; }
    private static String project = "RESTFulAtnaClientConfiguration";
    @Override
    public String getProject() { return project; }
    /**
     * ISO-8601 text in UTC, marked by the trailing Z.
     */
    private static String buildTimeStamp = "2025-04-22T15:52:56Z";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }
    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() { return copyright; }
    private static String mail = "office@vendor.example";
    @Override
    public String getMail() { return mail; }
    private static String version = "6.0.0";
    @Override
    public String getVersion() { return version; }
    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() { return company; }
    private static String buildHost = "build-host.example 203.0.113.57";
    @Override
    public String getBuildHost() { return buildHost; }
    /**
     * Kept as a string, so callers get text rather than a number.
     */
    private static String buildNumber = "1928";
    @Override
    public String getBuildNumber() { return buildNumber; }
    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() { return home; }


    // "-t" prints the release info as text, anything else shows the viewer
    public static void main(String[] args) throws Exception {
        // Checked first so args[0] is never read from an empty array, which would throw
        // ArrayIndexOutOfBoundsException; no arguments also opens the viewer.
        if (args.length == 0) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else if (args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
