/*
 * Holds fixed build metadata in static fields, read through instance getters, and gives a
 * command-line entry that shows it with JReleaseInfoViewer, either as text or through showInfo.
 */
package com.lanbelor.releaseinfo.susihl7client;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Built from a millisecond epoch constant; the getter returns this one shared mutable Date, so a
   * caller changing it changes it for every instance.
   */
  private static Date    buildDate = new Date(1745497187965L);
  public       Date    getBuildDate() { return buildDate; }
  private static String project = "SusiHL7Client";
  public       String   getProject() { return project; }
  /**
   * Kept as a separate string; nothing here ties it to buildDate.
   */
  private static String buildTimeStamp = "2025-04-24T12:18:57Z";
  public       String   getBuildTimeStamp() { return buildTimeStamp; }
  private static String copyright = "Acme Software Co.";
  public       String   getCopyright() { return copyright; }
  private static String mail = "office@acme-software.example";
  public       String   getMail() { return mail; }
  private static String version = "6.0.0";
  public       String   getVersion() { return version; }
  private static String company = "Acme Software Co.";
  public       String   getCompany() { return company; }
  private static String buildHost = "buildhost.example 203.0.113.57";
  public       String   getBuildHost() { return buildHost; }
  private static String buildNumber = "1929";
  public       String   getBuildNumber() { return buildNumber; }
  private static String home = "http://www.acme-software.example";
  public       String   getHome() { return home; }

  public static void main(String args[]) throws Exception
  {
     // The length check runs first so args[0] is never read from an empty array; only an exact
     // "-t" picks text output, and anything else falls through to showInfo.
     if ((args.length != 0) && (args[0].equals("-t")))
     {
        // The viewer is given the class object, not an instance.
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
     }
     else
     {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
     }
  }
}
