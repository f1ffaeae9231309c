/*
 * Supplies fixed build and vendor details for this module by overriding each ReleaseInfo getter to
 * return a private static value set in this class. The main method passes this class to
 * JReleaseInfoViewer to show those details.
 */
package com.lanbelor.releaseinfo.stsdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The build date is stored as epoch milliseconds and is separate from the text timestamp
	 * below, so the two are not kept in step by code.
	 */
	private static Date buildDate = new Date(1740068189291L);
    @Override
    public Date getBuildDate(){
        return buildDate;
    }
	private static String project = "STSDTOs";
    @Override
    public String getProject(){
        return project;
	}
	private static String buildTimeStamp = "2025-02-20T15:41:26Z";
    @Override
    public String getBuildTimeStamp(){
        return buildTimeStamp;
	}
	private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright(){
        return copyright;
	}
	private static String mail = "office@vendor.example";
    @Override
    public String getMail(){
        return mail;
	}
	private static String version = "6.0.0";
    @Override
    public String getVersion(){
        return version;
	}
	private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany(){
        return company;
	}
	private static String buildHost = "build-host.example 203.0.113.10";
    @Override
    public String getBuildHost(){
        return buildHost;
	}
	private static String buildNumber = "102";
    @Override
    public String getBuildNumber(){
        return buildNumber;
	}
	private static String home = "http://www.vendor.example";
    @Override
    public String getHome(){
        return home;
	}
    public static void main(String[] args) throws Exception {
        // With no argument, or a first argument other than exactly -t, the details go to showInfo;
        // only a first argument of -t selects showText.
        if (args.length == 0 || args[0].equals("-t")==false){
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }else{
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
