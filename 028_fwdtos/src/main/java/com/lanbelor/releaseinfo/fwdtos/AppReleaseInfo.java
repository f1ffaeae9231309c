/*
 * Holds fixed release and build details as private static constants, each returned by an instance
 * getter so callers read them through a ReleaseInfo subtype; main hands this class to a viewer.
 */
package com.lanbelor.releaseinfo.fwdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Milliseconds since the epoch; getBuildDate returns this one shared mutable Date, so changing
   * it alters every later result.
   */
  private static Date buildDate = new Date(1745337308261L);

  public Date getBuildDate() {
    return buildDate;
  }

  private static String project = "FWDTOs";

  public String getProject() {
    return project;
  }

  private static String buildTimeStamp = "2025-04-22T15:52:56Z";

  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Corp.";

  public String getCopyright() {
    return copyright;
  }

  private static String mail = "office@company.example";

  public String getMail() {
    return mail;
  }

  private static String version = "6.0.0";

  public String getVersion() {
    return version;
  }

  private static String company = "Example Corp.";

  public String getCompany() {
    return company;
  }

  private static String buildHost = "build-host.example 203.0.113.57";

  public String getBuildHost() {
    return buildHost;
  }

  private static String buildNumber = "1928";

  public String getBuildNumber() {
    return buildNumber;
  }

  private static String home = "http://www.company.example";

  public String getHome() {
    return home;
  }

  public static void main(String[] args) throws Exception {
    // The length check runs first so empty arguments never index args[0]; only an exact "-t"
    // selects text output, anything else shows the info view.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
