/*
 * Supplies fixed release metadata for the AuditTrails project by overriding ReleaseInfo getters,
 * each returning a static field set when the class loads. The main entry hands this class to
 * JReleaseInfoViewer, showing either plain text or the info view.
 */
package com.lanbelor.releaseinfo.audittrails;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

//---------------------------------------------------------------------------
// <br>
// Get essential Information about this Java package and its state of development.<br>
// <br>
//---------------------------------------------------------------------------

public class AppReleaseInfo extends ReleaseInfo
{

 /**
  * Built from epoch milliseconds, so the moment does not depend on the default time zone, unlike
  * the text form kept in buildTimeStamp.
  */
 private static Date buildDate = new Date (1743428984426L);


 @Override
 public Date getBuildDate ()
 {
  return buildDate;
 }


 private static String project = "AuditTrails";

 @Override
 public String getProject ()
 {
  return project;
 }


 /**
  * ISO 8601 text in UTC, as the trailing Z marks.
  */
 private static String buildTimeStamp = "2025-03-31T13:42:50Z";

 @Override
 public String getBuildTimeStamp ()
 {
  return buildTimeStamp;
 }


 private static String copyright = "Acme Software GmbH.";

 @Override
 public String getCopyright ()
 {
  return copyright;
 }


 private static String mail = "office@acme-software.example";

 @Override
 public String getMail ()
 {
  return mail;
 }


 private static String version = "6.0.0";

 @Override
 public String getVersion ()
 {
  return version;
 }


 private static String company = "Acme Software GmbH.";

 @Override
 public String getCompany ()
 {
  return company;
 }


 private static String buildHost = "build-host.example 203.0.113.57";

 @Override
 public String getBuildHost ()
 {
  return buildHost;
 }


 private static String buildNumber = "1922";

 @Override
 public String getBuildNumber ()
 {
  return buildNumber;
 }


 private static String home = "http://www.acme-software.example";

 @Override
 public String getHome ()
 {
  return home;
 }



 public static void main (String [] args) throws Exception
 {

  // Both branches pass the class object, not an instance, to the viewer.
  JReleaseInfoViewer view;

  // "-t" shows the release info as text instead of the info view
  if (args.length != 0 && args [0].equals ("-t"))
  {
   view = new JReleaseInfoViewer (AppReleaseInfo.class);
   view.showText ();
  }
  
  else
  {
   // Reached with no arguments or with any first argument other than exactly "-t", such as "-T".
   view = new JReleaseInfoViewer (AppReleaseInfo.class);
   view.showInfo ();
  }

 }

}
