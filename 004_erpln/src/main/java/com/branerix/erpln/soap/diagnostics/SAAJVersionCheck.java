/*
 * Reports which SAAJ implementation is active by creating a SOAPFactory and reading the class name
 * and package versions of the returned object. check stores the text for getMessage.
 */
package com.branerix.erpln.soap.diagnostics;

import javax.xml.soap.SOAPFactory;

public class SAAJVersionCheck implements IDiagnostics
{
	private String m_message;
		
	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check()
	{
		try {
			// Creating the factory performs provider lookup, so a missing SAAJ implementation
			// throws here and the catch sets the failure message.
			Class<? extends SOAPFactory> soapFactoryClass = SOAPFactory.newInstance().getClass();
			m_message = "SOAPFactory implementation: " + soapFactoryClass.getName();
			Package p = soapFactoryClass.getPackage();
			// The package can be null for some class loaders, so versions are appended only when
			// the package and each value exist.
			if (p != null) {
				if (p.getSpecificationVersion() != null)
					m_message += "<br/>Specification Version : " + p.getSpecificationVersion();
				if (p.getImplementationVersion() != null)
					m_message += "<br/>Implementation Version : " + p.getImplementationVersion();
			}
			return true;
		}
		catch (Throwable e) {
			m_message = "Cannot get version information, SAAJ is probably not installed correctly or is not found in classpath.";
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
