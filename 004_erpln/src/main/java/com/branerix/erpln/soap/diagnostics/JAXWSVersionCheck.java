/*
 * Reports the JAX-WS runtime version by loading its version properties through the runtime's
 * Version class. It formats the major and build values into the message that getMessage returns.
 */
package com.branerix.erpln.soap.diagnostics;

import com.sun.xml.ws.util.Version;

import java.io.InputStream;

public class JAXWSVersionCheck implements IDiagnostics
{
	/**
	 * The leading slash makes the path absolute for Class.getResourceAsStream. The second location
	 * is tried only when the first resource is not found.
	 */
	private static final String JAXWS_VERSIONFILE1 = "/com/sun/xml/ws/version.properties";
	private static final String JAXWS_VERSIONFILE2 = "/com/sun/xml/ws/util/version.properties";
	private String m_message;
		
	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check()
	{
		try 
		{
			InputStream is = Version.class.getResourceAsStream(JAXWS_VERSIONFILE1);
			if (is == null)
				is = Version.class.getResourceAsStream(JAXWS_VERSIONFILE2);
			// Any throw from creating the version, formatting it or closing the stream is caught
			// below and reported as a missing runtime.
			Version version = Version.create(is);
			m_message = "Version: " + version.MAJOR_VERSION + " (" + version.BUILD_VERSION + ")";
			is.close();
			return true;
		}
		catch (Throwable e) 
		{
			m_message = "Cannot get version information, the JAXWS runtime is probably not installed correctly or is not found in classpath.";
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
