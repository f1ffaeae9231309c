/*
 * Supplies fixed release metadata for the SpiritSTS project by overriding the ReleaseInfo getters,
 * each of which returns a matching static field. The main method hands this class to a
 * JReleaseInfoViewer, which shows the values as text or through showInfo, depending on the first
 * argument.
 */
package com.lanbelor.releaseinfo.spiritsts;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Built once from a fixed millisecond count; getBuildDate returns this same mutable Date
	 * object on every call, so a caller that changes it also changes what later callers see.
	 */
	private static Date buildDate = new Date(1745497252914L);

	@Override
	public Date getBuildDate() {
		return AppReleaseInfo.buildDate;
	}

	private static String project = "SpiritSTS";

	@Override
	public String getProject() {
		return AppReleaseInfo.project;
	}

	/**
	 * Kept as its own string literal, separate from buildDate, so changing one does not update the
	 * other.
	 */
	private static String buildTimeStamp = "2025-04-24T12:20:43Z";

	@Override
	public String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;
	}

	private static String copyright = "Example Software GmbH.";

	@Override
	public String getCopyright() {
		return AppReleaseInfo.copyright;
	}

	private static String mail = "office@example-software.example";

	@Override
	public String getMail() {
		return AppReleaseInfo.mail;
	}

	private static String version = "6.0.0";

	@Override
	public String getVersion() {
		return AppReleaseInfo.version;
	}

	private static String company = "Example Software GmbH.";

	@Override
	public String getCompany() {
		return AppReleaseInfo.company;
	}

	private static String buildHost = "build-host.example 203.0.113.57";

	@Override
	public String getBuildHost() {
		return AppReleaseInfo.buildHost;
	}

	private static String buildNumber = "93";

	@Override
	public String getBuildNumber() {
		return AppReleaseInfo.buildNumber;
	}

	private static String home = "http://www.example-software.example";

	@Override
	public String getHome() {
		return AppReleaseInfo.home;
	}

	public static void main(final String args[]) throws Exception {

		final JReleaseInfoViewer view;

		// The length check comes first so that args[0] is never read from an empty array; only an
		// exact "-t" selects text output, and no arguments or any other first argument falls
		// through to showInfo.
		if ((args.length != 0) && args[0].equals("-t")) {

			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();

		} else {

			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
