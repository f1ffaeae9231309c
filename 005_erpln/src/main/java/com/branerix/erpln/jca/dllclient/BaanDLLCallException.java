package com.branerix.erpln.jca.dllclient;

/**
 * A DLL call that could not be made or gave no result.
 */
public class BaanDLLCallException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaanDLLCallException(String pMessage) {
		super(pMessage);
	}

	public BaanDLLCallException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
