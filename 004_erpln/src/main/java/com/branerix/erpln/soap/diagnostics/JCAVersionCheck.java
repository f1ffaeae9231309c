/*
 * Reports the resource adapter version by creating its connection factory directly and reading the
 * adapter metadata. The resulting string is kept for getMessage.
 */
package com.branerix.erpln.soap.diagnostics;

import com.branerix.erpln.jca.ConnectionFactoryImpl;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Implementation of the IDiagnostics reporting version information of the JCA resource adapter
 */
public class JCAVersionCheck implements IDiagnostics {
	private String m_message;

	/* 
	 * (non-Javadoc)
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#check()
	 */
	@Override
	public boolean check() {
		try {
			// Any Throwable from creating the factory or reading its metadata, errors included, is
			// turned into the failure message.
			ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
			ResourceAdapterMetaData meta = factory.getMetaData();
			String version = meta.getAdapterVersion();
			m_message = "Version: " + version;
			return true;
		}
		catch (Throwable e)
        {
			m_message = "Cannot get version information, the JCA adapter is probably not installed correctly or is not found in classpath.";
			return false;
        }
	}

	/* 
	 * (non-Javadoc)
	 * @see com.branerix.erpln.soap.diagnostics.IDiagnostics#getMessage()
	 */
	@Override
	public String getMessage() {
		return m_message;
	}
}
