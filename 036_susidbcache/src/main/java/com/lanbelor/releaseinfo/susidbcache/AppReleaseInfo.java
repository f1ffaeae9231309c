/*
 * Supplies fixed release metadata for the project by overriding each ReleaseInfo getter to return
 * a private static field set at class load. A main entry point hands this class to a
 * JReleaseInfoViewer.
 */
package com.lanbelor.releaseinfo.susidbcache;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

    /**
     * Epoch milliseconds; one Date object is created once and the same object is returned on every
     * call.
     */
    private static Date buildDate = new Date(1745337410945L);;
    
    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }

    private static String project = "SusiDBCache";;
    
    @Override
    public String getProject()
    {
        return project;
    }

    /**
     * Kept apart from buildDate; neither field is derived from the other here.
     */
    private static String buildTimeStamp = "2025-04-22T15:52:56Z";;
    
    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";;
    
    @Override
    public String getCopyright()
    {
        return copyright;
    }

    private static String mail = "office@vendor.example";;
    
    @Override
    public String getMail()
    {
        return mail;
    }

    private static String version = "6.0.0";;
    
    @Override
    public String getVersion()
    {
        return version;
    }

    private static String company = "Example Vendor GmbH.";;
    
    @Override
    public String getCompany()
    {
        return company;
    }

    private static String buildHost = "build-host.example 203.0.113.57";;
    
    @Override
    public String getBuildHost()
    {
        return buildHost;
    }

    private static String buildNumber = "1928";;
    
    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";;
    
    @Override
    public String getHome()
    {
        return home;
    }

    public static void main(String [] args) throws Exception
    {
        // No arguments, or a first argument other than exactly -t, calls showInfo; {"-t", "x"}
        // calls showText and ignores the rest.
        if(args.length == 0 || ! args[0].equals("-t"))
        {
            // The viewer gets the Class object, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();

        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
    
}
