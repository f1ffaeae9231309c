/*
 * Holds fixed release and build metadata in static fields, each returned by an instance getter, so
 * every AppReleaseInfo object reports the same values. main passes this class to a
 * JReleaseInfoViewer and picks the text or the regular display from the first argument.
 */
package com.lanbelor.releaseinfo.audittrailabnfparser;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * The persistent release info file for software releases.
 * 
 */
public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Built from a fixed count of epoch milliseconds; getBuildDate returns this one shared
	 * instance, not a copy.
	 */
	private static java.util.Date buildDate = new java.util.Date(1743428977299L);
	public java.util.Date getBuildDate() {
		return buildDate;
	}

	private static String project = "AuditTrailABNFParser";
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "2025-03-31T13:42:50Z";
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";
	public String getMail() {
		return mail;
	}

	private static String version = "6.0.0";
	public String getVersion() {
		return version;
	}

	private static String company = "Example Vendor GmbH.";
	public String getCompany() {
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.57";
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "1922";
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";
	public String getHome() {
		return home;
	}

	/**
	  * Entry point for release info viewer.
	  * @param args If -t is given, release info is shown as text.
	  */
	public static void main( String[] args ) throws Exception {
		JReleaseInfoViewer view;
		// The length test runs first so an empty args array never reaches args[0]. Only an exact
		// "-t" as first argument selects text; any other argument, or none, falls to showInfo.
		if ( args.length != 0 && args[0].equals("-t") ) {
			view = new JReleaseInfoViewer ( AppReleaseInfo.class );
			view.showText();
		}
		else {
			view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}
}
