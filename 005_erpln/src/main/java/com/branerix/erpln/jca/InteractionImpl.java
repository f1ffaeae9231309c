/*
 * Forwards each CCI interaction of one connection to ConnectionImpl.execute until closed. Closing
 * drops the connection reference, so afterwards execute throws and getConnection returns null.
 */
package com.branerix.erpln.jca;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Interaction of one connection; it hands each call to ConnectionImpl.execute.
 */
public class InteractionImpl implements Interaction {
	private ConnectionImpl mConnection;

	public InteractionImpl(ConnectionImpl pConnection) {
		mConnection = pConnection;
	}

	public void close() throws ResourceException {
		mConnection = null;
	}

	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Only the input-record form works, as supportsExecuteWithInputRecordOnly in the adapter
	 * metadata says. The spec and record go unchanged to the connection, and its result is
	 * returned as the output record.
	 */
	public Record execute(InteractionSpec pSpec, Record pInput) throws ResourceException {
		if (mConnection == null) {
			throw new ResourceException("Interaction closed");
		}
		return mConnection.execute(pSpec, pInput);
	}

	public boolean execute(InteractionSpec pSpec, Record pInput, Record pOutput) throws ResourceException {
		throw new NotSupportedException("execute with an output record is not supported");
	}

	/**
	 * No warnings are kept, so there is never one to return or clear.
	 */
	public ResourceWarning getWarnings() throws ResourceException {
		return null;
	}

	public void clearWarnings() throws ResourceException {
	}
}
