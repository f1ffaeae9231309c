package com.branerix.erpln.jca;

/**
 * Reply of a BOD v2 dispatch: HTTP status and response (JSON).
 */
public class BODResponse {
	private int mStatus;
	private byte[] mResponse;

	public BODResponse(int pStatus, byte[] pResponse) {
		mStatus = pStatus;
		mResponse = pResponse;
	}

	public int getHTTPStatusCode() {
		return mStatus;
	}

	public byte[] getResponse() {
		return mResponse;
	}
}
