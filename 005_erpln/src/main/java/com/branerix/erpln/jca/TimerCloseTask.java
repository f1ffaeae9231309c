package com.branerix.erpln.jca;

import java.util.TimerTask;

/**
 * Destroys an idle managed connection when its timer delay has passed.
 */
public class TimerCloseTask extends TimerTask {
	private ConnectionManagerImpl mManager;
	private ManagedConnectionImpl mManagedConnection;

	public TimerCloseTask(ConnectionManagerImpl pManager, ManagedConnectionImpl pManagedConnection) {
		mManager = pManager;
		mManagedConnection = pManagedConnection;
	}

	@Override
	public void run() {
		mManager.deleteManagedConnectionAfterTimer(mManagedConnection);
	}
}
