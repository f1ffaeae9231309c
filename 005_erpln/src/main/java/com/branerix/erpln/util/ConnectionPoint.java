package com.branerix.erpln.util;

import java.io.Serializable;

/**
 * A named ERP backend in connectionpoints.xml: host, port, pool limits and activation, or an
 * alias that links to another connection point with its own BDE manager company.
 */
public class ConnectionPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mHostName;
	private int mPort;
	private int mTimerDelay;
	private int mMaxConnections;
	private int mMaxReferences;
	private int mMaxThreads;
	private String mLinkTo;
	private int mBdeManagerCompany = -1;
	private ConnectionPointActivation mActivation;

	public ConnectionPoint(String name, String hostName, int port, int timerDelay, int maxConnections,
			int maxReferences, int maxThreads, ConnectionPointActivation activation) {
		mName = name;
		mHostName = hostName;
		mPort = port;
		mTimerDelay = timerDelay;
		mMaxConnections = maxConnections;
		mMaxReferences = maxReferences;
		mMaxThreads = maxThreads;
		mActivation = activation;
	}

	/**
	 * Creates an alias of the connection point linkTo.
	 */
	public ConnectionPoint(String name, String linkTo, int bdeManagerCompany) {
		mName = name;
		mLinkTo = linkTo;
		mBdeManagerCompany = bdeManagerCompany;
	}

	public String getName() {
		return mName;
	}

	public String getHostName() {
		return mHostName;
	}

	public int getPort() {
		return mPort;
	}

	public int getTimerDelay() {
		return mTimerDelay;
	}

	public int getMaxConnections() {
		return mMaxConnections;
	}

	public int getMaxReferences() {
		return mMaxReferences;
	}

	public int getMaxThreads() {
		return mMaxThreads;
	}

	public boolean isAlias() {
		return mLinkTo != null;
	}

	public String getLinkTo() {
		return mLinkTo;
	}

	public int getBdeManagerCompany() {
		return mBdeManagerCompany;
	}

	/**
	 * @return the activation, or null when the connection point has none
	 */
	public ConnectionPointActivation getActivation() {
		return mActivation;
	}
}
