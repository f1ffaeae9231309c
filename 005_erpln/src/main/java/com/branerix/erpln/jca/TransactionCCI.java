/*
 * Wraps TransactionImpl for the application. Each method runs the backend step first and only then
 * sends the matching local transaction event through the managed connection.
 */
package com.branerix.erpln.jca;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ConnectionEvent;

/**
 * Application view of the local transaction; each completed step is told to the listeners of the
 * managed connection.
 */
public class TransactionCCI implements LocalTransaction {
	private ManagedConnectionImpl mManagedConnection;
	private TransactionImpl mTransaction;

	public TransactionCCI(ManagedConnectionImpl pManagedConnection, TransactionImpl pTransaction) {
		mManagedConnection = pManagedConnection;
		mTransaction = pTransaction;
	}

	public void begin() throws ResourceException {
		// If the step throws, the event is skipped, so listeners hear only of steps the backend
		// answered with 0.
		mTransaction.begin();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_STARTED, null, null);
	}

	public void commit() throws ResourceException {
		mTransaction.commit();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, null, null);
	}

	public void rollback() throws ResourceException {
		mTransaction.rollback();
		mManagedConnection.sendEvent(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, null, null);
	}
}
