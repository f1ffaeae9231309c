/*
 * Holds fixed release metadata for the PAPDTOs module in static fields and hands each value out
 * through an instance getter. The main method shows the data through a viewer built for this
 * class: as text when the first argument is "-t", and through showInfo otherwise.
 */
package com.lanbelor.releaseinfo.papdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{   
   /**
    * Stored as epoch milliseconds. getBuildDate returns this one shared, mutable Date itself, so a
    * change a caller makes to it is seen by every later call.
    */
   private static Date   buildDate =  new  Date( 1740068197069L );

   public Date getBuildDate()
   {
      return buildDate;   
   }

   private static String project = "PAPDTOs";

   public String getProject()
   {
      return project;
   }

   private static String buildTimeStamp = "2025-02-20T15:41:26Z";

   public String getBuildTimeStamp()
   {
      return buildTimeStamp;
   }

   private static String copyright = "Example Vendor GmbH.";

   public String getCopyright()
   {
      return copyright;
   }

   private static String mail = "office@vendor.example";

   public String getMail()
   {
      return mail;
   }

   private static String version = "6.0.0";

   public String getVersion()
   {
      return version;
   }

   private static String company = "Example Vendor GmbH.";

   public String getCompany()
   {
      return company;
   }

   private static String buildHost = "build-host.example 203.0.113.10";

   public String getBuildHost()
   {
      return buildHost;
   }

   private static String buildNumber = "102";

   public String getBuildNumber()
   {
      return buildNumber;
   }

   private static String home = "http://www.vendor.example";

   public String getHome()
   {
      return home;
   }

   /**
    * Shows the release info of this module; with "-t" as first argument
    * it is shown as text.
    * 
    * @param args command line arguments
    */
   public static void main( String[] args ) throws Exception
   {
      // The length test runs first so that an empty args array never reaches args[0]. No
      // arguments, or any first argument other than "-t", leads to showInfo.
      if ((args.length != 0) && args[0].equals("-t") )
      {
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
