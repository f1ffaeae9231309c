/*
 * Supplies fixed release metadata for one build. Each overridden ReleaseInfo getter returns a
 * private static field that is set when the class loads, so every instance reports the same
 * values. The main method passes this class to JReleaseInfoViewer. It calls showText when the
 * first argument is -t and showInfo otherwise.
 */
package com.lanbelor.releaseinfo.authorizationenforcement;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	/**
	 * The values live in static fields, so all instances share them, and the getters only read
	 * them.
	 */
	private static Date buildDate = new Date(1745337644448L);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProject() {
		return project;
	}

	private static String project = "AuthorizationEnforcement";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	/**
	 * This text is kept apart from buildDate, and nothing here keeps the two in step, so a change
	 * to one needs a matching change to the other.
	 */
	private static String buildTimeStamp = "2025-04-22T15:52:56Z";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String copyright = "Example Company Ltd.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMail() {
		return mail;
	}

	private static String mail = "office@company.example";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		return version;
	}

	private static String version = "6.0.0";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCompany() {
		return company;
	}

	private static String company = "Example Company Ltd.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildHost = "build-host.example 203.0.113.57";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String buildNumber = "1928";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHome() {
		return home;
	}

	private static String home = "http://www.company.example";

	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer view;
		// The length check comes first so that an empty argument array never reaches args[0]. Any
		// other first argument, or none at all, takes the else branch.
		if ((args.length != 0) && (args[0].equals("-t"))) {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
