/*
 * Holds the bytes, record name and short description of a CCI input record; BDEResponseRecord
 * reuses these fields, keeping its response in the same data field.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.Record;

/**
 * Input record of a BDE interaction: the request XML.
 */
public class BDERequestRecord implements Record {

	private static final long serialVersionUID = 1L;

	private String mName = "BDERequest";
	private String mDescription;
	private byte[] mData;

	public void setData(byte[] pData) {
		mData = pData;
	}

	public byte[] getData() {
		return mData;
	}

	public String getRecordName() {
		return mName;
	}

	public void setRecordName(String pName) {
		mName = pName;
	}

	public String getRecordShortDescription() {
		return mDescription;
	}

	public void setRecordShortDescription(String pDescription) {
		mDescription = pDescription;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same data array, and changing its
	 * bytes changes the original's.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
