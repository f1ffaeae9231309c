/*
 * Holds the values used to write a log4j XML configuration: a console appender with fixed
 * defaults, a file appender whose settings live in a name-to-value map, per-logger levels, and the
 * root level. Log4jConfigurationManager fills this object, edits the file parameters and logger
 * levels through it, sets the file appender class just before saving, and then passes it to the
 * builder. Getters for the maps hand back the live maps, so changes made through them change this
 * object.
 */
package com.branerix.erpln.log;

import java.util.HashMap;

public class Log4jXMLObject {
	//Console Appender
	private String ca_ConsoleAppenderName	= "CONSOLE";
	/**
	 * The console pattern prints only the time of day (log4j's ABSOLUTE format), while the file
	 * pattern below prints the full date.
	 */
	private String ca_ConsoleAppenderClass	= "org.apache.log4j.ConsoleAppender";
	private String ca_ConsoleTargetName		= "Target";
	private String ca_ConsoleTargetValue	= "System.out";
	private String ca_ConsoleLayoutClass	= "org.apache.log4j.PatternLayout";
	private String ca_ConsoleLayoutPatternName	= "ConversionPattern";
	private String ca_ConsoleLayoutPatternValue	= "%d{ABSOLUTE} %-5p [%c{1}] %m%n";
	
	//File Appender
	public static final String FILE_LOCATION =  "File";
	/**
	 * Keys into fa_FileParams; Log4jConfigurationManager stores the size with a "MB" suffix, for
	 * example "10MB", and removes both size and backups when no size is set.
	 */
	public static final String FILE_SIZE = "MaxFileSize";
	public static final String FILE_BACKUPS ="MaxBackupIndex";
	
	private String fa_FileAppenderName	= "FILE";
	/**
	 * Stays null until Log4jConfigurationManager.updateFileAppender chooses RollingFileAppender
	 * when a size is set and FileAppender when it is not.
	 */
	private String fa_FileAppenderClass	= null;
	
	/**
	 * Holds one value per parameter name, so adding a name a second time replaces its earlier
	 * value.
	 */
	private HashMap<String, String> fa_FileParams = new HashMap<String, String>();
	
	private String fa_AppendLayoutClass	= "org.apache.log4j.PatternLayout";
	private String fa_AppendLayoutPatternName = "ConversionPattern";
	private String fa_AppendLayoutPatternValue = "%d %-5p [%c{1}] %m%n";

	//All Loggers
    private HashMap<String, String> mLoggers = new HashMap<String, String>();
    /**
     * Stays null until a root level is set; no default level is supplied here.
     */
    private String mRootLevelValue = null;
	
	public String getCA_ConsoleAppenderName() {
		return ca_ConsoleAppenderName;
	}
	
	public void setCA_ConsoleAppenderName(String name) {
		this.ca_ConsoleAppenderName = name;
	}
	
	public String getCA_ConsoleAppenderClass() {
		return ca_ConsoleAppenderClass;
	}
	
	public void setCA_ConsoleAppenderClass(String class1) {
		this.ca_ConsoleAppenderClass = class1;
	}
	
	public String getCA_ConsoleTargetName() {
		return ca_ConsoleTargetName;
	}
	
	public void setCA_ConsoleTargetName(String targetName) {
		this.ca_ConsoleTargetName = targetName;
	}
	
	public String getCA_ConsoleTargetValue() {
		return ca_ConsoleTargetValue;
	}
	
	public void setCA_ConsoleTargetValue(String targetValue) {
		this.ca_ConsoleTargetValue = targetValue;
	}
	
	public String getCA_ConsoleLayoutClass() {
		return ca_ConsoleLayoutClass;
	}
	
	public void setCA_ConsoleLayoutClass(String class1) {
		this.ca_ConsoleLayoutClass = class1;
	}
	
	public String getCA_ConsoleLayoutPatternName() {
		return ca_ConsoleLayoutPatternName;
	}	
	
	public void setCA_ConsoleLayoutPatternName(String patternName) {
		this.ca_ConsoleLayoutPatternName = patternName;
	}
	
	public String getCA_ConsoleLayoutPatternValue() {
		return ca_ConsoleLayoutPatternValue;
	}
	
	public void setCA_ConsoleLayoutPatternValue(String patternValue) {
		this.ca_ConsoleLayoutPatternValue = patternValue;
	}
	
	//File Appender
	
	public String getFA_FileAppenderName() {
		return fa_FileAppenderName;
	}
	public void setFA_FileAppenderName(String appenderName) {
		this.fa_FileAppenderName = appenderName;
	}
	public String getFA_FileAppenderClass() {
		return fa_FileAppenderClass;
	}
	
	public void setFA_FileAppenderClass(String appenderClass) {
		this.fa_FileAppenderClass = appenderClass;
	}
	
	/**
	 * Returns the map itself, not a copy, so puts and removes on it change this object's
	 * parameters.
	 */
	public HashMap<String, String> getFA_Params() {
		return this.fa_FileParams;
	}
	
	/**
	 * Keeps the caller's map, so later addFA_Param and removeFA_Param calls write into that same
	 * map.
	 */
	public void setFA_Params(HashMap<String, String> params) {
		this.fa_FileParams = params;
	}
	
	/**
	 * Returns null when the name was never added; getMaxFileSize and getFileBackups turn that into
	 * "" and "0".
	 */
	public String getFA_Param(String paramName) {
		return this.fa_FileParams.get(paramName);
	}
	
	public void addFA_Param(String paramName, String paramValue) {
		this.fa_FileParams.put(paramName,paramValue);
	}
	
	public void removeFA_Param(String paramName) {
		this.fa_FileParams.remove(paramName);
	}
	
	public String getFA_AppendLayoutClass() {
		return fa_AppendLayoutClass;
	}
	
	public void setFA_AppendLayoutClass(String class1) {
		this.fa_AppendLayoutClass = class1;
	}
	
	public String getFA_AppendLayoutPatternName() {
		return fa_AppendLayoutPatternName;
	}
	
	public void setFA_AppendLayoutPatternName(String patternName) {
		this.fa_AppendLayoutPatternName = patternName;
	}
	
	public String getFA_AppendLayoutPatternValue() {
		return fa_AppendLayoutPatternValue;
	}
	
	public void setFA_AppendLayoutPatternValue(String patternValue) {
		this.fa_AppendLayoutPatternValue = patternValue;
	}
	
    public HashMap<String, String> getLoggers()
    {
        return mLoggers;
    }
    
    /**
     * Keeps the caller's map by reference, just as setFA_Params does.
     */
    public void setLoggers(HashMap<String, String> mLoggers)
    {
        this.mLoggers = mLoggers;
    }
    
    public void addLogger(String name, String level)
    {
        // Each logger name maps to one level, so a repeated name overwrites the earlier level.
        mLoggers.put(name, level);
    }
    
    public void removeLogger(String name)
    {
        mLoggers.remove(name);
    }
    
    public String getLogger(String name)
    {
        // Returns null for a logger with no specific level of its own.
        return mLoggers.get(name);
    }

    public String getRootLevelValue()
    {
        return mRootLevelValue;
    }

    public void setRootLevelValue(String mRootLevelValue)
    {
        this.mRootLevelValue = mRootLevelValue;
    }
}
