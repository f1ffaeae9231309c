package com.branerix.erpln.jca;

/**
 * The ERP user and password a principal is mapped on.
 */
public class PrincipalMapEntry {
	private String mUser;
	private String mPassword;

	public PrincipalMapEntry(String pUser, String pPassword) {
		mUser = pUser;
		mPassword = pPassword;
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}
}
