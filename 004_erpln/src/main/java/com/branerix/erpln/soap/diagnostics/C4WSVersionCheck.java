/*
 * Reports the connector's own version, read from a properties resource on the classpath. check
 * fills the message, and getMessage returns whatever the last check stored, or null before any
 * check.
 */
package com.branerix.erpln.soap.diagnostics;

import java.io.InputStream;
import java.util.Properties;

/**
 * Implementation of the IDiagnostics reporting version information of the c4ws 
 */
public class C4WSVersionCheck implements IDiagnostics
{
	/**
	 * This path is resolved through the class loader, so it has no leading slash.
	 */
	private final String VERSIONFILE = "com/branerix/erpln/soap/version.properties";
	private String m_message;
		
	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check()
	{
		// A missing resource gives a null stream, and load then throws, so the catch reports a
		// deployment problem.
		try (InputStream input = this.getClass().getClassLoader().getResourceAsStream(VERSIONFILE))
		{
			Properties props = new Properties();
			props.load(input);
			m_message = "Version: " + props.getProperty("version");
			return true;
		}
		catch (Exception e) 
		{
			m_message = "Cannot get version information, the Connector for WebServices is not correctly deployed.";
			return false;
		}
	}

	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#getMessage()
	 */
	@Override
	public String getMessage()
	{
		return m_message;
	}
}
