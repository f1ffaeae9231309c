/*
 * Lists the concrete classes behind the four JAXP factories by instantiating each factory and
 * describing its class and package. Each factory goes on its own HTML line. check stores the
 * combined text for getMessage, and any failure replaces all of it with a single error message.
 */
package com.branerix.erpln.soap.diagnostics;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * Implementation of the IDiagnostics reporting version information of the JAXP is installed 
 */
public class JAXPVersionCheck implements IDiagnostics
{
	private String m_message;
		
	/**
	* @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	*/
	@Override
	public boolean check()
	{
		try {
			// The first call assigns and the later ones append, so each check replaces the message
			// from the previous check rather than extending it.
			m_message = getImplementationInfo("DocumentBuilderFactory", DocumentBuilderFactory.newInstance().getClass());
			m_message += "<br/>" + getImplementationInfo("SAXParserFactory", SAXParserFactory.newInstance().getClass());
			m_message += "<br/>" + getImplementationInfo("TransformerFactory", TransformerFactory.newInstance().getClass()); 
			m_message += "<br/>" + getImplementationInfo("XPathFactory", XPathFactory.newInstance().getClass());
			return true;
		}
		catch (Throwable e) {
			m_message = "Cannot get version information, JAXP is probably not installed correctly or is not found in classpath.";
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
	
	/**
	 * Builds one line: the name, "implementation:", the class name, then the vendor in brackets,
	 * "version" with the specification version, and the implementation version in brackets. Each
	 * optional part is added only when the package manifest supplies it.
	 */
	private static String getImplementationInfo(String name, Class<?> factoryClass)
	{
		String info = name +" implementation: " + factoryClass.getName();
		Package p = factoryClass.getPackage();
		
		if (p.getImplementationVendor() != null)
			info += " (" + p.getImplementationVendor() + ")";
		
		if (p.getSpecificationVersion() != null)
			info += " version " + p.getSpecificationVersion();
		
		if (p.getImplementationVersion() != null)
			info += " (" + p.getImplementationVersion() + ")";
		
		factoryClass.getProtectionDomain().getCodeSource(); 
		
		return info;
	}
	
}
