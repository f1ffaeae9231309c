package com.branerix.erpln.soap.diagnostics;

/**
 * This interface can be used to implement a diagnostics servlet
 * where the application is not totally operational. This can be used
 * e.g. to view the version of the Java runtime and of the SAAJ or 
 * JAX-WS implementation.
 */
public interface IDiagnostics
{
	/**
	 * Execute the requested check and store the result as message
	 * 
	 * @return true when the check was successful and an message is
	 * 	retrievable.
	 */
	public boolean check();

	/**
	 * @return the message with the result of the last check 
	 */
	public String getMessage();
}
