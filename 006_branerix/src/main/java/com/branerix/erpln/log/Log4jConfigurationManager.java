/*
 * Wraps a Log4j2Config so that callers never see a ConfigException: each failure is logged as an
 * error, after which getters return an empty string and setters and the save return normally.
 * Setters change only the in-memory configuration, so saveLog4jConfiguration must follow for the
 * changes to reach the file. Successful calls are logged at debug level with the value involved.
 */
package com.branerix.erpln.log;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class Log4jConfigurationManager
{
    private static final Logger LOG = ESAPI.getLogger(Log4jConfigurationManager.class);

    private final Log4j2Config m_logConfig;

    public Log4jConfigurationManager(String logConfigPath)
    {
        m_logConfig = Log4j2Config.getInstance(logConfigPath);
    }

    /**
     * Lets code in the same package supply an existing Log4j2Config instead of a path.
     */
    Log4jConfigurationManager(Log4j2Config logConfig)
    {
        m_logConfig = logConfig;
    }

    public String getLogFileLocation()
    {
        // Stays empty when the read fails, which callers cannot tell apart from an empty attribute
        // value.
        String value = "";
        try
        {
            value = m_logConfig.getLogFileLocation();
            LOG.debug(Logger.EVENT_SUCCESS, "Retrieved log file location: " + value);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in getLogFileLocation()", e);
        }
        return value;
    }

    public void setLogFileLocation(String logFileLocation)
    {
        try
        {
            // Also rewrites the file pattern when the location has an extension.
            m_logConfig.setLogFileLocation(logFileLocation);
            LOG.debug(Logger.EVENT_SUCCESS, "Log file location set to " + logFileLocation);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in setLogFileLocation()", e);
        }
    }

    public String getRootLogLevel()
    {
        String value = "";
        try
        {
            // Any stored value outside ERROR, INFO and DEBUG comes back as INFO.
            value = m_logConfig.getRootLogLevel();
            LOG.debug(Logger.EVENT_SUCCESS, "Retrieved root log level: " + value);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in getRootLogLevel()", e);
        }
        return value;
    }

    public void setRootLogLevel(String pLevel)
    {
        try
        {
            m_logConfig.setRootLogLevel(pLevel);
            LOG.debug(Logger.EVENT_SUCCESS, "Root log level set to " + pLevel);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in setRootLogLevel()", e);
        }

    }

    public String getMaxFileSize()
    {
        String value = "";
        try
        {
            value = m_logConfig.getMaxFileSize();
            LOG.debug(Logger.EVENT_SUCCESS, "Retrieved max file size: " + value);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in getMaxFileSize()", e);
        }
        return value;
    }

    public void setMaxFileSize(String size)
    {
        try
        {
            // An empty size becomes 0, which is stored as 0MB.
            if(size.isEmpty()){
                size = "0";
            }
            m_logConfig.setMaxFileSize(size);
            LOG.debug(Logger.EVENT_SUCCESS, "Max file size (MB) set to " + size);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in setMaxFileSize()", e);
        }
    }

    public String getFileBackups()
    {
        String value = "";
        try
        {
            value = m_logConfig.getFileBackups();
            // A null value is reported as 0; a read failure still returns the empty string.
            if(value == null){
                value = "0";
            }
            LOG.debug(Logger.EVENT_SUCCESS, "Retrieved max file backups: " + value);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in getFileBackups()", e);
        }
        return value;
    }

    public void setFileBackups(String backups)
    {
        try
        {
            // No check on the value; the string is written as given.
            m_logConfig.setFileBackups(backups);
            LOG.debug(Logger.EVENT_SUCCESS, "Max file backups set to " + backups);
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception in setFileBackups()", e);
        }
    }

    public void saveLog4jConfiguration()
    {
        try
        {
            // Writes every earlier set to the file; if this fails, those changes remain only in
            // memory.
            m_logConfig.save();
            LOG.debug(Logger.EVENT_SUCCESS, "Log config file updated");
        }
        catch (ConfigException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Exception updating log config file", e);
        }
    }
}
