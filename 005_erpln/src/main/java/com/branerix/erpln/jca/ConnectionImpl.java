/*
 * A client-side handle over a managed connection and a JcaHandler. Protocol work (BDE dispatch,
 * DLL, SQL, REST and BOD calls) goes to the handler, while file streams and metadata go to the
 * managed connection. Most operations first reject a handle whose managed connection is null.
 * Protocol failures pass through handleConnectionException, which reports an error event to the
 * managed connection's listeners before the caller receives a ResourceException. close and
 * invalidate both shut the handler and send a CONNECTION_CLOSED event, after which the handle
 * counts as invalid.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.DispatchBdeResult;
import com.branerix.erpln.protocol.JcaHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ConnectionEvent;

import org.apache.log4j.Logger;

public class ConnectionImpl implements Connection {
	/**
	 * Null once close or invalidate has run; the "Invalid connection" guards depend on this.
	 */
	private ManagedConnectionImpl mManagedConnection;
	/**
	 * Also cleared on close or invalidate, so isRunning reports false afterwards.
	 */
	private JcaHandler mBdeManager;
	/**
	 * Created on the first getLocalTransaction call and kept, so every TransactionCCI from this
	 * handle shares one TransactionImpl.
	 */
	private TransactionImpl mTransImpl;
	/**
	 * Set by the allocator: true when the managed connection came from the idle pool or was
	 * shared, false when it was newly created.
	 */
	private boolean mTakenFromPool;

	private static Logger LOG = Logger.getLogger(ConnectionImpl.class);

	public ConnectionImpl(ManagedConnectionImpl pManagedConnectionImpl, JcaHandler pBdeManager) {
		super();
		LOG.debug("ConnectionImpl(ManagedConnectionImpl)");
		mManagedConnection = pManagedConnectionImpl;
		mBdeManager = pBdeManager;
	}

	/**
	 * The handler is closed before the event is sent. If the handler's close throws,
	 * mManagedConnection stays set, so no closed event goes out and a later close can try again. A
	 * second successful call returns early.
	 */
	public void close() throws ResourceException {
		LOG.debug("close()");
		if(mManagedConnection == null)
		{
			LOG.debug("already closed");
			return; 
		}
		
		if(mBdeManager != null)
		{
			try {
				mBdeManager.close();
			} catch (BaanConnectionException e) {
				throw new ResourceException("BDEManager close failed", e);
			} 
			mBdeManager = null;
		}
		
		// The closed event lets the managed connection's listeners release this handle; clearing
		// the field afterwards makes the handle invalid.
		mManagedConnection.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
		mManagedConnection = null;
	}

	/**
	 * 
	 * @return true if the Connection is still running the BDE.
	 */
	public boolean isRunning() {
		// All three must hold: the handle is open, it still has a handler, and that handler
		// reports it is running.
		return (mManagedConnection != null && mBdeManager != null && mBdeManager.isRunning());
	}
	
	/**
	 * @return true if the managed connection was re-used from the idle pool or shared with other handles
	 */
	public boolean isTakenFromPool() {
		return mTakenFromPool;
	}

	void setTakenFromPool(boolean pTakenFromPool) {
		mTakenFromPool = pTakenFromPool;
	}

	public Interaction createInteraction() throws ResourceException {
		LOG.debug("createInteraction()");
		return new InteractionImpl(this);
	}

	/**
	 * 
	 * @return LocalTransaction to manage the BDE transaction.
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException {
		LOG.debug("getLocalTransaction()");
		// Later calls reuse the existing object, but each call still wraps it in a new
		// TransactionCCI.
		if (mTransImpl == null) {
			mTransImpl = new TransactionImpl(mBdeManager);
		} 
		
		return new TransactionCCI(mManagedConnection, mTransImpl);
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		LOG.debug("getMetaData()");
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}
		return mManagedConnection.getMetaData();
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		LOG.debug("getResultSetInfo()");
		return null;
	}
	
	public String getStartupMessages() {
		return mManagedConnection.getStartupMessages();
	}

	/**
	 * Dispatches a BDE execution request (as a BDERequestRecord) using the BDE handler of this
	 * particular ConnectionImpl and returns the result as a BDEResponseRecord.
	 * Returns <code>null</code> for interaction specs other than InteractionSpecBde.
	 */
	public Record execute(InteractionSpec pInteractionSpec, Record pInputRec) throws ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}

		try {
			// Only InteractionSpecBde reaches the handler; any other spec returns null without
			// touching the handler.
			if (pInteractionSpec instanceof InteractionSpecBde) {
				InteractionSpecBde lBdeSpec = (InteractionSpecBde) pInteractionSpec;

				BDERequestRecord mRequestRecord = null;
				if (pInputRec instanceof BDERequestRecord) {
					mRequestRecord = (BDERequestRecord) pInputRec;
				} else {
					throw new ResourceException("Input record no instance of BDERequestRecord");
				}

				DispatchBdeResult res = mBdeManager.dispatchBDE(lBdeSpec.getBdeName(), lBdeSpec.getBdeMethod(), mRequestRecord.getData());
				// Zero means success. For example, return value 0 yields a response record
				// carrying the response and 0. A value such as 3 becomes a BDEException that
				// carries the response text and 3.
				if (res.getReturnValue() == 0) {
					// (Successful) Put response & return value in the output-record
					BDEResponseRecord mResponseRecord = new BDEResponseRecord();
					mResponseRecord.setResponse(res.getResponse());
					mResponseRecord.setReturnValue(res.getReturnValue());
					
					return mResponseRecord;
				} else {
					// return value != 0 so there's an error
					throw new BDEException("BDE execution returned an error", res.getResponse(), res.getReturnValue());
				}
			} else {
				// No support for other interaction specs
				return null;
			}
		} catch (BaanConnectionException ex) {
			// Covers only failures thrown by dispatchBDE; a BDEException from a nonzero return
			// value is not routed through the error event.
			throw handleConnectionException(ex);
		}
	}

	public InputStream openForRead(String pFileName, boolean pWriteLocked) throws IOException, ResourceException {
		// Defaults to a non-persistent open.
		return openForRead(pFileName, pWriteLocked, false);
	}

	public InputStream openForRead(String pFileName, boolean pWriteLocked, boolean pPersistent) throws IOException, ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}

		try {
			return mManagedConnection.openForRead(pFileName, pWriteLocked, pPersistent);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}
	
	public OutputStream openForWrite(String pFileName, boolean pWriteLocked) throws IOException, ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}

		try {
			return mManagedConnection.openForWrite(pFileName, pWriteLocked);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}

	public byte[] executeBaanDll(byte[] pRequest, Vector<String> pArgs) throws ResourceException {
		// Same as the three-argument form with no shared-number stream.
		return executeBaanDll(pRequest, pArgs, null);
	}
	
	public byte[] executeSQLQuery(byte[] pRequest, Vector<String> pArgs) throws ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}
		try {
			return mBdeManager.executeSQLQuery(pRequest, pArgs);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}
	

	public RestResponse executeRestCall(byte[] pRequest, byte[] pBody) throws ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}
		try {
			return mBdeManager.executeRestCall(pRequest, pBody);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}

	public BODResponse executeBODV2(byte[] pJsonHeader, byte[] pXmlBod) throws ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}
		try {
			return mBdeManager.dispatchBODV2(pJsonHeader, pXmlBod);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}

	public byte[] executeBaanDll(byte[] pRequestArr, Vector<String> pArgStrings, OutputStream pSharedNumberStream) throws ResourceException {
		if (mManagedConnection == null) {
			throw new ResourceException("Invalid connection");
		}

		try {
			return mBdeManager.executeBaanDll(pRequestArr, pArgStrings, pSharedNumberStream);
		} catch (BaanConnectionException ex) {
			throw handleConnectionException(ex);
		}
	}

	/**
	 * Can be called to add a BDEConsumer for this connection.
	 * 
	 * @param pBDEConsumer the consumer passed to the managed connection
	 * @throws ResourceException
	 */
	public void activateListener(BDEConsumer pBDEConsumer) throws ResourceException {
		LOG.debug("activateListener(BDEConsumer)");
		mManagedConnection.activateListener(pBDEConsumer);
	}
	
	/**
	 * Unlike close, a failing handler close is ignored here and the closed event is still sent.
	 * Each step runs only while its field is set, so repeated calls do nothing.
	 */
	public void invalidate(){
		LOG.debug("invalidate()");
		
		if(mBdeManager != null)
		{
			try {
				mBdeManager.close();
			} catch (BaanConnectionException e) {
				// We can't do anything as the connection is already invalid
			} 
			mBdeManager = null;
		}
			
		if(mManagedConnection != null)
		{
			mManagedConnection.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, this);
			mManagedConnection = null;
		}
	}
	
	/**
	 * Passes the {@link BaanConnectionException exception} to the listeners of the
	 * {@link ManagedConnectionImpl} as a connection error event.
	 *  
	 * @param pBaanConnectionException
	 * @return The resource exception to be thrown
	 */
	private ResourceException handleConnectionException(BaanConnectionException pBaanConnectionException) {
		// The error event carries the original exception, so listeners can read its reason code.
		// The exception is returned rather than thrown, which lets each caller write a single
		// throw statement.
		LOG.debug("handleConnectionException reason=" + pBaanConnectionException.getReason());
		mManagedConnection.sendEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, pBaanConnectionException, this);
		return new ResourceException("Communication problem", pBaanConnectionException);
	}

}
