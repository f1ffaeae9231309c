/*
 * Supplies fixed release metadata for one project by overriding each ReleaseInfo getter with a
 * value held in a static field, and gives a command-line entry point that passes this class to
 * JReleaseInfoViewer. The fields are set once when the class loads, so every instance returns the
 * same values.
 */
package com.lanbelor.releaseinfo.sts;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/* *******************************************************************
 * AppReleaseInfo is a component that includes all information
 * about a release.
 * *******************************************************************/

public class AppReleaseInfo extends ReleaseInfo
{

  public AppReleaseInfo()
  {
    super();
  }

  /**
   * Built from a fixed count of milliseconds since the epoch, so it names the same instant on
   * every run, whenever the class is loaded.
   */
  private static Date buildDate = new Date( 1745497219840L );
  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }

  private static String project = "STS";
  @Override
  public String getProject()
  {
    return project;
  }

  /**
   * Returned exactly as written; it is not derived from buildDate.
   */
  private static String buildTimeStamp = "2025-04-24T12:18:57Z";
  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String copyright = "Examplesoft GmbH.";
  @Override
  public String getCopyright()
  {
    return copyright;
  }

  private static String mail = "office@examplesoft.example";
  @Override
  public String getMail()
  {
    return mail;
  }

  private static String version = "6.0.0";
  @Override
  public String getVersion()
  {
    return version;
  }

  private static String company = "Examplesoft GmbH.";
  @Override
  public String getCompany()
  {
    return company;
  }

  private static String buildHost = "buildhost.example 203.0.113.57";
  @Override
  public String getBuildHost()
  {
    return buildHost;
  }

  private static String buildNumber = "1929";
  @Override
  public String getBuildNumber()
  {
    return buildNumber;
  }

  private static String home = "http://www.examplesoft.example";
  @Override
  public String getHome()
  {
  	  return home;
  }

  // "-t" prints the release info as text, otherwise it is shown in the viewer
  public static void main(String[] args) throws Exception
  {
    // Checking the length first keeps args[0] from throwing when there are no arguments, and that
    // case takes the showInfo branch.
    if (args.length != 0)
    {
      // The match is exact and case-sensitive, so "-T" or "-text" lead to showInfo.
      if (args[0].equals("-t"))
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
        view.showText();
      }
      else
      {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	      view.showInfo();
      }
    }
    else
    {
	    // The viewer receives the Class object, not an instance.
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	   	view.showInfo();
    }
  }
}
