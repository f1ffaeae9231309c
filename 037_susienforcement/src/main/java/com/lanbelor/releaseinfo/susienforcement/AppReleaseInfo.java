/*
 * Supplies fixed release metadata by overriding ReleaseInfo getters, each returning a private
 * static field set at class load. The main method opens a JReleaseInfoViewer on this class, in
 * text or info mode.
 */
package com.lanbelor.releaseinfo.susienforcement;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * The Date is built from epoch milliseconds, and every call returns this same mutable object, so
   * a caller that changes it changes what later calls see.
   */
  private static Date buildDate = new Date(1745497209034L);

  @Override
  public Date getBuildDate() {
    return buildDate;
  }

  private static String project = "SusiEnforcement";

  @Override
  public String getProject() {
    return project;
  }

  /**
   * This ISO-8601 UTC string is kept apart from buildDate, and nothing here keeps the two in step.
   */
  private static String buildTimeStamp = "2025-04-24T12:18:57Z";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Apps GmbH.";

  @Override
  public String getCopyright() {
    return copyright;
  }

  private static String mail = "office@exampleapps.example";

  @Override
  public String getMail() {
    return mail;
  }

  private static String version = "6.0.0";

  @Override
  public String getVersion() {
    return version;
  }

  private static String company = "Example Apps GmbH.";

  @Override
  public String getCompany() {
    return company;
  }

  private static String buildHost = "build-host.example 203.0.113.57";

  @Override
  public String getBuildHost() {
    return buildHost;
  }

  private static String buildNumber = "1929";

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  private static String home = "http://www.exampleapps.example";

  @Override
  public String getHome() {
    return home;
  }

  public static void main(String[] args) throws Exception {
    // The length check keeps a run with no arguments from throwing on args[0]. Only a first
    // argument of exactly "-t" picks text mode; anything else falls through to showInfo.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
