package com.branerix.erpln.protocol;

/**
 * A message from the backend program (3GL) that does not fit the protocol.
 */
public class ThreeGLException extends Exception {

	private static final long serialVersionUID = 1L;

	public ThreeGLException(final String msg) {
		super(msg);
	}
}
