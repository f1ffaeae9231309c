/*
 * Holds fixed release metadata for the application in static fields, each returned by an override
 * of a ReleaseInfo getter. The main method passes this class to JReleaseInfoViewer, which displays
 * the info either through showInfo or as text through showText, depending on the first argument.
 */
package com.lanbelor.releaseinfo.a2r2dtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Release info der Applikation
 */
public class AppReleaseInfo extends ReleaseInfo{



    /**
     * Built from a fixed count of milliseconds since the epoch; getBuildDate returns this single
     * shared instance on every call.
     */
    private static Date buildDate = new Date(1745337349299L);
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project = "A2R2DTOs";
    @Override
    public String getProject() { return project; }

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

    private static String buildNumber = "1928";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() { return home; }



    /**
     * Zeigt die Release-Info an; mit "-t" als Text.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments, or a first argument other than exactly "-t" (the comparison is
        // case-sensitive, so "-T" also lands here), showInfo is used; any further arguments are
        // ignored.
        if ((args.length==0) || !args[0].equals("-t")) {
            JReleaseInfoViewer view=new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // Only "-t" as the first argument reaches the text output.
            JReleaseInfoViewer view=new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
