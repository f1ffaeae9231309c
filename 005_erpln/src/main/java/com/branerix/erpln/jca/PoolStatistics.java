package com.branerix.erpln.jca;

/**
 * Managed connections (bshells) of one tenant and user in a connection manager's pools; the
 * waiting threads are the handles that share an active bshell beyond the first.
 */
public class PoolStatistics {
	private String mTenant;
	private String mUser;
	private int mActiveBshells;
	private int mIdleBshells;
	private int mWaitingThreads;

	public PoolStatistics(String pTenant, String pUser) {
		mTenant = pTenant;
		mUser = pUser;
	}

	void add(boolean pActive, int pWaitingThreads) {
		if (pActive) {
			mActiveBshells++;
		} else {
			mIdleBshells++;
		}
		mWaitingThreads += pWaitingThreads;
	}

	public String getTenant() {
		return mTenant;
	}

	public String getUser() {
		return mUser;
	}

	public int getActiveBshells() {
		return mActiveBshells;
	}

	public int getIdleBshells() {
		return mIdleBshells;
	}

	public int getWaitingThreads() {
		return mWaitingThreads;
	}
}
