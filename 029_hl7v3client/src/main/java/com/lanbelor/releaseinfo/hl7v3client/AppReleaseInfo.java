/*
 * Holds fixed release metadata for one build as static fields, each returned unchanged by a
 * getter; main passes the class itself to JReleaseInfoViewer, which prints the data as text or
 * shows it.
 */
package com.lanbelor.releaseinfo.hl7v3client;

import java.util.Date;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{
	/**
	 * Long.valueOf parses the digit string, and the result unboxes into Date's millisecond
	 * constructor, so a non-numeric string would throw during class initialisation.
	 */
	private static Date buildDate = new Date(Long.valueOf("1743428942712"));

	public Date getBuildDate() 
	{ 
		return buildDate; 
	};

	private static String project = "HL7V3Client";

	public String getProject() 
	{ 
		return project; 
	};

	/**
	 * Kept as its own literal, so nothing here ties it to buildDate.
	 */
	private static String buildTimeStamp = "2025-03-31T13:42:50Z";

	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}	

	private static String copyright = "Example Corp.";		

	public String getCopyright() 
	{ 
		return copyright; 
	};

	private static String mail = "office@company.example";

	public String getMail() 
	{ 
		return mail; 
	};

	private static String version = "6.0.0";

	public String getVersion() 
	{ 
		return version; 
	};

	private static String company = "Example Corp.";
	
	public String getCompany() 
	{
		return company; 
	};

	private static String buildHost = "build-host.example 203.0.113.57";

	public String getBuildHost() 
	{ 
		return buildHost; 
	};

	private static String buildNumber = "1922";		

	public String getBuildNumber() 
	{ 
		return buildNumber; 
	};	

	private static String home = "http://www.company.example";
	
	public String getHome() 
	{ 
		return home; 
	};	

	/**
	 * The length check runs first, so running with no arguments selects the viewer branch rather
	 * than reading a missing args[0].
	 */
	public static void main(String[] args) throws Exception 
	{
		// "-t" prints the release info as text, otherwise it is shown in a viewer
		if ( args.length!=0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}
}
