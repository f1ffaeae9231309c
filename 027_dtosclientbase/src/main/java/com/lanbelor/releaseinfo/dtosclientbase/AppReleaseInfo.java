/*
 * Supplies fixed build and vendor metadata for a ReleaseInfo subclass, with each getter returning
 * one private static field. The main method passes this class to JReleaseInfoViewer. With "-t" as
 * the first argument it calls showText; otherwise it calls showInfo.
 */
package com.lanbelor.releaseinfo.dtosclientbase;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
   @Override
   public Date getBuildDate()
   {
   return buildDate;
   }
   /**
    * The static fields are set when the class loads, so every instance returns the same values.
    */
   private static Date buildDate = new Date(1745337291627L);

   @Override
   public String getProject()
   {
   return project;
   }

   private static String project = "DtosClientBase";

   @Override
   public String getBuildTimeStamp()
   {
   return buildTimeStamp;
   }

   /**
    * This string is separate from buildDate, and nothing here derives one from the other.
    */
   private static String buildTimeStamp = "2025-04-22T15:52:56Z";

   @Override
   public String getCopyright()
   {
   return copyright;
   }

   private static String copyright = "Example Vendor GmbH.";

   @Override
   public String getMail()
   {
   return mail;
   }

   private static String mail = "office@vendor.example";

   @Override
   public String getVersion()
   {
   return version;
   }

   private static String version = "6.0.0";

   @Override
   public String getCompany()
   {
   return company;
   }

   private static String company = "Example Vendor GmbH.";

   @Override
   public String getBuildHost()
   {
   return buildHost;
   }

   private static String buildHost = "build-host.example 172.31.4.57";

   @Override
   public String getBuildNumber()
   {
   return buildNumber;
   }

   private static String buildNumber = "1928";

   @Override
   public String getHome()
   {
   return home;
   }

   private static String home = "http://www.vendor.example";

   public static void main(String[] args) throws Exception
   {
   // "-t" prints the release info as text, otherwise it is shown in the viewer
   if (args.length == 0 || !args[0].equals("-t"))
   {
    // Reached with no arguments or any first argument other than "-t". The length check runs
    // first, so args[0] is never read on an empty array.
    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
    view.showInfo();
   }
   else
   {
    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
    // Only an exact, case-sensitive "-t" as the first argument gets here, and any later arguments
    // are ignored.
    view.showText();
   }
   }
}
