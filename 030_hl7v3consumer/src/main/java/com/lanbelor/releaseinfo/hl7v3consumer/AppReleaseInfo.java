/*
 * Supplies fixed build and release details for the application by overriding each ReleaseInfo
 * getter to return a private static field. main hands this class to a viewer: it calls showInfo
 * unless the first argument is "-t", in which case it calls showText.
 */
package com.lanbelor.releaseinfo.hl7v3consumer;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Date's long constructor reads the value as milliseconds since the epoch, so getBuildDate and
	 * getBuildTimeStamp are stored separately.
	 */
	private static Date buildDate = new Date(1745337512074L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "HL7V3Consumer";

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
		// The length check runs first so args[0] is read only when present; the "-t" match is
		// exact and case-sensitive, so any other argument opens showInfo.
		if (args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
