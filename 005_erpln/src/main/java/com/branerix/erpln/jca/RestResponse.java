package com.branerix.erpln.jca;

/**
 * Reply of a REST call: HTTP status, headers as UTF-8 JSON ({"headers":{name:{"name":..,"values":[..]}}})
 * and body.
 */
public class RestResponse {
	private int mStatus;
	private byte[] mHeaders;
	private byte[] mBody;

	public RestResponse(int pStatus, byte[] pHeaders, byte[] pBody) {
		mStatus = pStatus;
		mHeaders = pHeaders;
		mBody = pBody;
	}

	public int getHTTPStatusCode() {
		return mStatus;
	}

	public byte[] getHeaders() {
		return mHeaders;
	}

	public byte[] getBody() {
		return mBody;
	}
}
