package com.branerix.erpln.jca;

import javax.resource.ResourceException;

/**
 * A BDE call that returned a non-zero value; it carries the BDE's response and that value.
 */
public class BDEException extends ResourceException {

	private static final long serialVersionUID = 1L;

	private byte[] mResult;

	private int mReturnValue;

	public BDEException(String pMessage, byte[] pResult, int pReturnValue) {
		super(pMessage);
		mResult = pResult;
		mReturnValue = pReturnValue;
	}

	public byte[] getResult() {
		return mResult;
	}

	public int getReturnValue() {
		return mReturnValue;
	}
}
