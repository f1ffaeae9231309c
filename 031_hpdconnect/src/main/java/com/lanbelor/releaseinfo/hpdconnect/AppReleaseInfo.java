/*
 * Supplies fixed release metadata (build date, project, version, build number, contact and host
 * strings) by overriding the ReleaseInfo accessors, each returning a static field set once at
 * class load. The main method passes this class to JReleaseInfoViewer and shows the data either
 * through showInfo or, with the "-t" flag, through showText.
 */
package com.lanbelor.releaseinfo.hpdconnect;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The Date is built from milliseconds since the epoch; since the field is static, every
	 * instance returns this same object.
	 */
	private static Date buildDate = new Date( 1745497166795L);

	@Override
	public Date getBuildDate() { return buildDate; }

	/** HPDConnect         */
	private static String project = "HPDConnect";

	@Override
	public String getProject() { return project; }

	/** 2025-04-24T12:18:57Z */
	private static String buildTimeStamp = "2025-04-24T12:18:57Z";

	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }

	private static String copyright = "Example Corp.";

	@Override
	public String getCopyright() { return copyright; }

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() { return mail; }

	/** 6.0.0              */
	private static String version = "6.0.0";

	@Override
	public String getVersion() { return version; }

	private static String company = "Example Corp.";

	@Override
	public String getCompany() { return company; }

	private static String buildHost = "build-host.example 203.0.113.57";

	@Override
	public String getBuildHost() { return buildHost; }

	/** 1929 */
	private static String buildNumber = "1929";

	@Override
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() { return home; }



	/**
	 * Default-Konstruktor.
	 */
	public AppReleaseInfo() {
		super();
	}
	
	/**
	 * Entry-Point
	 * @param args args
	 * @throws Exception Exception
	 */
	public static void main( String[ ] args) throws Exception {
		// No arguments, or any first argument other than exactly "-t" (case-sensitive), selects
		// showInfo; later arguments are ignored.
		if ( args.length == 0 || ! args[ 0].equals( "-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
			view.showInfo( );
		} else {
			// Both branches build the viewer identically from the class object; only the display
			// call differs.
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
			view.showText( );
		}
	}
}
