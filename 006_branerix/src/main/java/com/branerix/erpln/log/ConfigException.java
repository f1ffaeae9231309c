/*
 * Checked exception for log configuration failures, wrapping a cause or carrying a message.
 */
package com.branerix.erpln.log;

public class ConfigException extends Exception
{
    public ConfigException(Exception e)
    {
        super(e);
    }

    public ConfigException(String msg)
    {
        super(msg);
    }
}
