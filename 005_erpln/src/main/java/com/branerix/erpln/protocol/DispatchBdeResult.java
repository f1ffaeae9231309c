package com.branerix.erpln.protocol;

/**
 * Result of a BDE dispatch: the BDE's return value (0 is success) and its XML response.
 */
public interface DispatchBdeResult {

	int getReturnValue();

	byte[] getResponse();
}
