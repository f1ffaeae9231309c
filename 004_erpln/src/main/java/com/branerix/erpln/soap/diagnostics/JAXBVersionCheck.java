/*
 * Reports which JAXB implementation is active by creating a context and reading its concrete class
 * and package metadata. check builds the message that getMessage later returns.
 */
package com.branerix.erpln.soap.diagnostics;

import javax.xml.bind.JAXBContext;

public class JAXBVersionCheck implements IDiagnostics
{
	private String m_message;
		
	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check()
	{
		try {
			// Creating an empty context triggers provider lookup, so a missing or broken JAXB
			// setup throws here and ends in the catch.
			Class<? extends JAXBContext> jaxbContextClass = JAXBContext.newInstance().getClass();
			m_message = "JAXBContext implementation: " + jaxbContextClass.getName();
			Package p = jaxbContextClass.getPackage();
			// Versions are appended with HTML line breaks only when the package and the matching
			// manifest value both exist.
			if (p != null) {
				if (p.getSpecificationVersion() != null)
					m_message += "<br/>Specification Version : " + p.getSpecificationVersion();
				if (p.getImplementationVersion() != null)
					m_message += "<br/>Implementation Version : " + p.getImplementationVersion();
			}
			return true;
		}
		catch (Throwable e) {
			m_message = "Cannot get version information, JAXB is probably not installed correctly or is not found in classpath.";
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
