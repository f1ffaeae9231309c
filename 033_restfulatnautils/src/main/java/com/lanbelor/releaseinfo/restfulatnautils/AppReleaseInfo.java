/*
 * Supplies fixed release metadata for one build: each ReleaseInfo getter is overridden to return a
 * private static field set when the class loads. A command-line entry point passes this class to
 * JReleaseInfoViewer, which shows the values either as text or through showInfo.
 */
package com.lanbelor.releaseinfo.restfulatnautils;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The date is built from a millisecond count, separate from the text timestamp below; the code
	 * does not keep the two in step.
	 */
	private static Date   buildDate 			= new Date(1743429006210L);
	@Override public Date   getBuildDate() { return buildDate; };

	private static String project 				= "RESTFulATNAUtils";
	@Override public String getProject() { return project; };

	private static String buildTimeStamp  		= "2025-03-31T13:42:50Z";
	@Override public String getBuildTimeStamp() { return buildTimeStamp; };

	private static String copyright 			= "Example Vendor GmbH.";
	@Override public String getCopyright()   { return copyright; };

	private static String mail 					= "office@example-vendor.example";
	@Override public String getMail()        { return mail; };

	private static String version				= "6.0.0";
	@Override public String getVersion()     { return version; };

	private static String company				= "Example Vendor GmbH.";
	@Override public String getCompany()     { return company; };

	private static String buildHost				= "build-host.example 203.0.113.57";
	@Override public String getBuildHost()	 { return buildHost; };

	private static String buildNumber			= "1922";
	@Override public String getBuildNumber() { return buildNumber; };

	private static String home					= "http://www.example-vendor.example";
	@Override public String getHome() 		 { return home; };

	public static void main(String[] args) throws Exception {
		// The length check comes first so args[0] is read only when an argument exists; an empty
		// or other argument falls through to showInfo.
		if ((args.length != 0) && (args[0].equals("-t"))) {
			// The viewer receives the class object, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
