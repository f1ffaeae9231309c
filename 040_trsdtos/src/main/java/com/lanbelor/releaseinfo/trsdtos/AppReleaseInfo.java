/*
 * Holds fixed release metadata as static values read through instance getters, and offers a
 * command-line entry that hands this class to a viewer, picking a text display with the -t flag or
 * the default display otherwise.
 */
package com.lanbelor.releaseinfo.trsdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Each getter below is an instance method but reads a static field, so every instance reports
	 * identical values; this date is built from a fixed count of milliseconds since the epoch.
	 */
	private static      Date     buildDate      = new Date(1745337468078L);
	public    Date     getBuildDate()      { return buildDate;      }
	
	private static      String   project        = "TRSDTOs";
	public    String   getProject()        { return project;        }
	
	private static      String   buildTimeStamp = "2025-04-22T15:52:56Z";         
	public    String   getBuildTimeStamp() { return buildTimeStamp; }
	
	private static      String   copyright      = "Example Corp.";
	public    String   getCopyright()      { return copyright;      }
	
	private static      String   mail           = "office@company.example";             
	public    String   getMail()           { return mail;           }
	
	private static      String   version        = "6.0.0";                    
	public    String   getVersion()        { return version;        }
	
	private static      String   company        = "Example Corp.";                
	public    String   getCompany()        { return company;        }
	
	private static      String   buildHost      = "build-host.example 203.0.113.57";            
	public    String   getBuildHost()      { return buildHost;      }
	
	private static      String   buildNumber    = "1928";                 
	public    String   getBuildNumber()    { return buildNumber;    }
	
	private static      String   home           = "http://www.company.example";            
	public    String   getHome()           { return home;           }
	
	
	public static void main(String[] args) throws Exception     
	{
	  JReleaseInfoViewer view;
	 
	  // Only an exact, case-sensitive "-t" as the first argument selects the text view; no
	  // arguments or any other first argument falls through to showInfo, and later arguments are
	  // ignored.
	  if (args.length == 0 || !args[0].equals("-t"))
    {
      view=new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
	  else
    {
      view=new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
	}
}
