/*
 * Drives begin, commit and rollback of a local transaction on a JcaHandler and turns failures into
 * ResourceExceptions. A connection failure becomes a ResourceException carrying the cause; a
 * non-zero answer becomes a LocalTransactionException from check.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.JcaHandler;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransactionException;

/**
 * The local transaction of one BDE manager. The backend answers each step with 0 on success.
 */
public class TransactionImpl {
	private JcaHandler mBdeManager;

	public TransactionImpl(JcaHandler pBdeManager) {
		mBdeManager = pBdeManager;
	}

	public void begin() throws ResourceException {
		try {
			check("start", mBdeManager.startLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Start of local transaction failed", e);
		}
	}

	public void commit() throws ResourceException {
		try {
			check("commit", mBdeManager.commitLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Commit of local transaction failed", e);
		}
	}

	public void rollback() throws ResourceException {
		// Rollback is sent to the backend as its abort step, which is why the error messages say
		// abort.
		try {
			check("abort", mBdeManager.abortLocalTransaction());
		} catch (BaanConnectionException e) {
			throw new ResourceException("Abort of local transaction failed", e);
		}
	}

	/**
	 * For example, commit returning 3 throws "Local transaction commit returned 3"; a return of 0
	 * passes.
	 */
	private void check(String pStep, int pReturnValue) throws LocalTransactionException {
		if (pReturnValue != 0) {
			throw new LocalTransactionException("Local transaction " + pStep + " returned " + pReturnValue);
		}
	}
}
