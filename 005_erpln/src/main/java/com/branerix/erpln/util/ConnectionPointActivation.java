package com.branerix.erpln.util;

import java.io.Serializable;

/**
 * How a connection point starts its session on the ERP backend: the &lt;activation&gt; element of a
 * connection point in connectionpoints.xml. The password is given in clear text.
 */
public class ConnectionPointActivation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mType;
	private int mCompany;
	private String mDaemonOptions;
	private String mUser;
	private String mPassword;
	private String mBse;
	private String mBshell;
	private String mEnvironment;

	public ConnectionPointActivation(String type, int company, String daemonOptions, String user, String password,
			String bse, String bshell, String environment) {
		mType = type;
		mCompany = company;
		mDaemonOptions = daemonOptions;
		mUser = user;
		mPassword = password;
		mBse = bse;
		mBshell = bshell;
		mEnvironment = environment;
	}

	public String getActivationType() {
		return mType;
	}

	public int getActivationCompany() {
		return mCompany;
	}

	public String getActivationDaemonOptions() {
		return mDaemonOptions;
	}

	public String getActivationUser() {
		return mUser;
	}

	public String getActivationPassword() {
		return mPassword;
	}

	public String getActivationBse() {
		return mBse;
	}

	public String getActivationBshell() {
		return mBshell;
	}

	public String getActivationEnvironment() {
		return mEnvironment;
	}
}
