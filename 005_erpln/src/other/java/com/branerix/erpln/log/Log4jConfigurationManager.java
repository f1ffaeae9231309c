package com.branerix.erpln.log;

import org.apache.log4j.Logger;

/**
 * Holds the log4j configuration in memory as a Log4jXMLObject. Setters change only that object
 * until saveLog4jConfiguration writes it out.
 */
public class Log4jConfigurationManager {

	private Log4jXMLReader mReaderObj;
	private Log4jXMLBuilder mLogBuilder;
	private Log4jXMLObject mXMLObject;

	private static Logger LOG = Logger.getLogger(Log4jConfigurationManager.class);

	
	public Log4jConfigurationManager(String filename, String id) throws Exception
	{
	    // Reading happens eagerly, so any read or parse failure is thrown from the constructor.
	    mReaderObj = new Log4jXMLReader(filename, id);
	    mXMLObject = mReaderObj.ReadXmlFromFile();
	    LOG.info("reading of log4j.xml file succeeded");
	    // The builder gets the same object the setters change, so it writes whatever was set
	    // before saving.
	    mLogBuilder = new Log4jXMLBuilder(mXMLObject, id);
	}

	
	/**
	 * This function will return the full path-file of the log file.
	 * 
	 * @return string full path-file of the log file.
	 *
	 */
	public String getLogFileLocation()
	{
		return mXMLObject.getFA_Param(Log4jXMLObject.FILE_LOCATION);
	}
	
	/**
	 * This function will set the path/file of the logfile.
	 * 
 	 * @param logFile the string that represents the path-file and filename of the log file.
	 *
	 */
	public void setLogFileLocation(String logFile)
	{
		mXMLObject.addFA_Param(Log4jXMLObject.FILE_LOCATION, logFile);
	}
	
	/**
	 * This function will return the logging level
	 * 
	 * @return logging level string. "ALL"|"DEBUG"|"INFO"|"WARN"|"ERROR"|"FATAL"
	 * 
	 */
	public String getRootLogLevel()
	{
		return mXMLObject.getRootLevelValue();
	}
	
	/**
	 * This funciton will set the new log level
	 * 
	 * @param level string represents the new level of the log4j. ("ALL"|"DEBUG"|"INFO"|"WARN"|"ERROR"|"FATAL")
	 *  
	 */
	public void setRootLogLevel(String level)
	{
		mXMLObject.setRootLevelValue(level);
	}

	
	/**
	 * This function will return the maximum log filesize.
	 * A trailing "MB" is stripped; a size of 0 or no size gives "".
	 * 
	 * @return maximum filesize in MB as string value
	 */
	public String getMaxFileSize()
	{
		// For example, "10MB" gives "10". "0MB" or a missing entry gives "", so "" means no size
		// limit.
		String retStr = mXMLObject.getFA_Param(Log4jXMLObject.FILE_SIZE);
		if (retStr == null) retStr = "";
		if (retStr.endsWith("MB"))
		{
			retStr = retStr.substring(0, retStr.length()-2);
		}
		if (retStr.equals("0"))
		{
			retStr = "";
		}
		return retStr;
    }
	
	/**
     * This function will set the new maximum filesize in MB.
     * A value of "" equels 0.
     * 
	 * @param size string value represents the maximum filesize in MB.
	 * 
	 */
	public void setMaxFileSize(String size)
	{
		// A null size throws NullPointerException. "" is stored as "0MB", and "5" as "5MB".
		if (size.equals(""))
		{
			size = "0";
		}
		
		mXMLObject.addFA_Param(Log4jXMLObject.FILE_SIZE, size + "MB");
    }
	
	/**
     * This function will return the number of log backups
     * 
	 * @return number of log backups
	 */
    public String getFileBackups()
    {
    	String retStr = mXMLObject.getFA_Param(Log4jXMLObject.FILE_BACKUPS);
    	if (retStr == null)
    	{
    		// A missing entry is reported as "0".
    		retStr="0";
    	}
    	return retStr;
    }
	
	
	/** 
	 * This function will set the number of log backups
	 * 
	 * @param backups the number of log backups
	 */
    public void setFileBackups(String backups)
    {
    	// Concatenating with "" turns a null argument into the string "null".
    	mXMLObject.addFA_Param(Log4jXMLObject.FILE_BACKUPS, "" + backups);
    }
    
	/** 
     * This function will set the log level for a specific category.
     * When a null level is specified the specific category will be
     * removed from the list of categories, which have a specific log level.
     * 
	 * @param category represents the log name
	 * @param level represents the log lewvel
	 */
    public void setLogLevel(String category, String level)
    {
    	if(level != null)
    	{
    		mXMLObject.addLogger(category, level);
    	}
    	else
    	{
    		mXMLObject.removeLogger(category);
    	}
    }

	/**
	 * This function will return the logging level of the (Sub - )logger in Log4j.
	 * The logger name has to start at the root.
	 * 
	 *  Eq. 
	 *    Log4jManager.getLogLevel("tomcat.jca");
	 *  
	 * @param category
	 * @return the logging level of the logger name
	 */
    public String getLogLevel(String category)
    {
    	return mXMLObject.getLogger(category);
    }
	
    /**
     * This function will save the log4j configuration file.
     * 
     * @throws Exception
     */
    public void saveLog4jConfiguration() throws Exception
    {
    	// This must run before saving so the appender class and its size parameters agree.
    	updateFileAppender();
    	mLogBuilder.saveConfiguration();
    	LOG.info("writing of log4j.xml file succeeded");
    }
    
    private void updateFileAppender()
    {
    	// A size limit selects RollingFileAppender. Without one, a plain FileAppender is used and
    	// the size and backup parameters are dropped, since log4j defines them only for the
    	// rolling appender.
    	if (getMaxFileSize().length() > 0)
    	{
    		mXMLObject.setFA_FileAppenderClass("org.apache.log4j.RollingFileAppender");
    	}
    	else
    	{
    		mXMLObject.setFA_FileAppenderClass("org.apache.log4j.FileAppender");
    		mXMLObject.removeFA_Param(Log4jXMLObject.FILE_SIZE);
    		mXMLObject.removeFA_Param(Log4jXMLObject.FILE_BACKUPS);
    	}
    }
}
