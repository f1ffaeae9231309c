/*
 * Describes the running Java platform from standard system properties, joined with HTML line
 * breaks into one message for getMessage.
 */
package com.branerix.erpln.soap.diagnostics;

public class JavaVersionCheck implements IDiagnostics
{
	private String m_message;
		
	/**
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check()
	{
		try {
			// A property that is not set is concatenated as the text null and does not fail. The
			// catch is reached only if reading a property throws, for example when a security
			// manager denies access.
			String value = System.getProperty("java.specification.version");
			m_message = "Specification Version: " + value + "<br/>"; 
			
			value = System.getProperty("java.version"); 
			m_message += "Implementation Version: " + value + "<br/>";
			
			value = System.getProperty("java.vm.name");
			m_message += "VM Name: " + value + "<br>";
			
			value = System.getProperty("java.vm.version"); 
			m_message += "VM Version: " + value + "<br/>";
			
			value = System.getProperty("java.vm.vendor");
			m_message += "Vendor: " + value;
			
			return true;
		}
		catch (Throwable e) {
			m_message = "Cannot get version information, the Java runtime is probably not installed correctly.";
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
