/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, so every instance reports the same values. The main method passes this class to
 * JReleaseInfoViewer and picks one of two display calls from the first argument.
 */
package com.lanbelor.releaseinfo.susimemcache;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


    /**
     * Build time is held as milliseconds since the epoch, and the same Date object is returned to
     * every caller.
     */
    private static Date buildDate = new Date(1745337427645L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    private static String project = "SusiMemCache";

    @Override
    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "2025-04-22T15:52:56Z";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Software GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String mail = "office@example-software.example";

    @Override
    public String getMail() {
        return mail;
    }
    private static String version = "6.0.0";

    @Override
    public String getVersion() {
        return version;
    }
    private static String company = "Example Software GmbH.";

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
    private static String home = "http://www.example-software.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {

        // The length check runs first, so an empty argument list never reaches args[0]. Only an
        // exact "-t" selects showText; any other input, including none, falls through to showInfo.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();

        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
