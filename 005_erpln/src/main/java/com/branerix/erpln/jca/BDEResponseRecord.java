package com.branerix.erpln.jca;

/**
 * Output record of a BDE interaction: the response XML and the BDE's return value.
 */
public class BDEResponseRecord extends BDERequestRecord {

	private static final long serialVersionUID = 1L;

	private int mReturnValue;

	public BDEResponseRecord() {
		setRecordName("BDEResponse");
	}

	public void setResponse(byte[] pResponse) {
		setData(pResponse);
	}

	public byte[] getResponse() {
		return getData();
	}

	public void setReturnValue(int pReturnValue) {
		mReturnValue = pReturnValue;
	}

	public int getReturnValue() {
		return mReturnValue;
	}
}
