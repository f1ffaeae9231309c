/*
 * Holds a BDE return value and response array exactly as given at construction; getResponse
 * returns that same array, not a copy.
 */
package com.branerix.erpln.protocol;

public class DispatchBdeResultImpl implements DispatchBdeResult {
	private int m_returnValue;

	private byte[] m_response;

	public DispatchBdeResultImpl(final int returnValue, final byte[] response) {
		m_returnValue = returnValue;
		m_response = response;
	}

	public int getReturnValue() {
		return m_returnValue;
	}

	public byte[] getResponse() {
		return m_response;
	}
}
