package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Logger;

/**
 * Pools managed connections it created, in an idle list and an active list. It listens to their
 * events to move them between the lists or destroy them.
 */
public class ConnectionManagerImpl implements ConnectionManager, Serializable, ConnectionEventListener {

	private Vector<ManagedConnectionImpl> mIdleConnections = new Vector<ManagedConnectionImpl>();
	private Vector<ManagedConnectionImpl> mActiveConnections = new Vector<ManagedConnectionImpl>();
	private Timer mTimer;
	private static Logger LOG = Logger.getLogger(ConnectionManagerImpl.class);

	ConnectionManagerImpl() {
		super();
	}

	/**
	 * Allocates a connection: re-uses one from the idle pool, shares an active one,
	 * or creates a new managed connection.
	 */
	public synchronized Object allocateConnection(ManagedConnectionFactory pManagedConnectionFactory, ConnectionRequestInfo pRequest) throws ResourceException {
		ManagedConnectionFactoryImpl lMcFactory = (ManagedConnectionFactoryImpl) pManagedConnectionFactory;
		LOG.info("allocateConnection()");
		ManagedConnectionImpl result = null;
		ConnectionSpecImpl lRequest = null;
		boolean lFromPool = true;
		if (pRequest instanceof ConnectionSpecImpl) {
			lRequest = (ConnectionSpecImpl) pRequest;

			// First: try to get connection from the pool
			if (mIdleConnections.isEmpty() == false && lRequest != null) {
				// The close task is cancelled so the idle timer cannot destroy a connection that
				// is back in use.
				result = (ManagedConnectionImpl) lMcFactory.matchManagedConnections(mIdleConnections.iterator(), null, lRequest);
				if (result != null) {
						LOG.info("Re-use connection from idle pool");
					result.getCloseTask().cancel();
					mIdleConnections.remove(result);
					mActiveConnections.add(result);
				}
			}

			// If no connection found try to look into the active pool
			if (result == null && lRequest.getMaxConnections() > 0 && !mActiveConnections.isEmpty()) {
				result = getSharedConnection(lRequest);
				if (result != null) {
					LOG.info("Share with active connection");
				}
			}
		}
		
		// Requests that are not a ConnectionSpecImpl, including null, always get a new connection.
		if (result == null) {
			// No connection available so create a new one
			LOG.info("Allocate a new connection");
			lFromPool = false;
			result = (ManagedConnectionImpl) pManagedConnectionFactory.createManagedConnection(null, pRequest);
			// Registering itself is what brings close and error events back to this pool.
			result.addConnectionEventListener(this);
			mActiveConnections.add(result);
		}
		ConnectionImpl lConnection = (ConnectionImpl) result.getConnection(null, pRequest);
		lConnection.setTakenFromPool(lFromPool);
		return lConnection;
	}

	/**
	 * Active and idle managed connections per tenant and user.
	 */
	public synchronized List<PoolStatistics> getPoolStatistics() {
		Map<String, PoolStatistics> lStatistics = new LinkedHashMap<String, PoolStatistics>();
		for (Vector<ManagedConnectionImpl> lPool : Arrays.asList(mActiveConnections, mIdleConnections)) {
			for (ManagedConnectionImpl lConnection : lPool) {
				ConnectionSpecImpl lSpec = lConnection.getConnectionSpec();
				String lKey = lSpec.getTenant() + "\n" + lSpec.getUser();
				PoolStatistics lEntry = lStatistics.get(lKey);
				if (lEntry == null) {
					lEntry = new PoolStatistics(lSpec.getTenant(), lSpec.getUser());
					lStatistics.put(lKey, lEntry);
				}
				lEntry.add(lPool == mActiveConnections, Math.max(0, lConnection.getNumReferences() - 1));
			}
		}
		return new ArrayList<PoolStatistics>(lStatistics.values());
	}
	
	/**
	 * Searches for sharings connections.
	 * 
	 * @param pConnectionSpec - if connection can be shared
	 * @return the connection found, or <code>null</code> if no connection found or limit reached
	 * 
	 * @throws ResourceException if the limit are reached and sharing is not allowed
	 */
	private ManagedConnectionImpl getSharedConnection(ConnectionSpecImpl pConnectionSpec) throws ResourceException{
		ManagedConnectionImpl result = null;
		ManagedConnectionImpl lMinRefConnection = null;
		int mCount = 0; int mMinRefCount = Integer.MAX_VALUE;
		
		int mMaxRef = pConnectionSpec.getMaxReferences();
		if(mMaxRef < 0){ // unlimited references. Check for maximum allowed integer value
			mMaxRef = Integer.MAX_VALUE;
		}
		
		for(int i = 0, size=mActiveConnections.size() ; i< size; i++){
			ManagedConnectionImpl mc = mActiveConnections.get(i);
			
			if(mc.getConnectionSpec().equals(pConnectionSpec) && mc.isValid()){ // the spec matches
				mCount++;
				if(mc.getNumReferences() < mMinRefCount){
					lMinRefConnection = mc;
					mMinRefCount = mc.getNumReferences();
				}
			}
		}
		
		// Now that we have the information about the active connections we can decide
		if(mCount > 0){
			if(mCount >= pConnectionSpec.getMaxConnections()){ // maximum connections limit reached
				if(mMaxRef == 0){ // connection sharing is not allowed
					throw new ResourceException("Maximum number of connections reached while sharing not allowed");
				}
				// we can use the connection with less references (even if it is not the best)
				result = lMinRefConnection;
			}else{
				if(mMinRefCount < mMaxRef) {
					result = lMinRefConnection;				
				}// else do not allow shared use of a ManagedConnectionImpl
			}
		}
		
		return result;
	}
	
	/**
	 * Destroys all created Managed Connections and cleans up the connection pools.
	 */
	public synchronized void destroy() {
		LOG.info("destroy()");
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		destroyPool(mIdleConnections);
		destroyPool(mActiveConnections);
	}
	
	/**
	 * A failure is logged and the loop continues; the pool is emptied either way.
	 */
	private void destroyPool(Vector<ManagedConnectionImpl> pool){
		int size = pool.size();
		for(int i = 0; i<size; i++){
			ManagedConnectionImpl m = pool.elementAt(i);
			try{
				m.destroy();
				LOG.debug("Managed Connection destroyed:" + m.toString());
			}
			catch (ResourceException e) {
				LOG.error("Failed destroying connection. " + e.getMessage());
			}
		}
		pool.removeAllElements();
	}

	public synchronized void connectionClosed(ConnectionEvent pEvent) {
		LOG.info("connectionClosed()");
		ManagedConnectionImpl lSrc = (ManagedConnectionImpl) pEvent.getSource();
		 
		lSrc.removeConnection((ConnectionImpl)pEvent.getConnectionHandle());
		// The managed connection stays active while other handles still share it.
		if(lSrc.getNumReferences()<=0)
		{	
			ConnectionSpecImpl cs = lSrc.getConnectionSpec();
			
			mActiveConnections.remove(lSrc);
			
			// If a timer delay is configured the connection is kept in the idle pool and a close
			// task is scheduled. In case of no timer delay (off), the connection is destroyed.
			if (cs.getTimerDelay() > 0) { // start new timer
				LOG.debug ( "Store in idle pool");
				
				// Index 0 puts the most recently released connection first when the idle pool is
				// iterated.
				mIdleConnections.add(0, lSrc);
				lSrc.createCloseTask(this);
				if(mTimer == null){
					mTimer = new Timer("IdlePoolTimer", true);
				}
				// The delay is in seconds, so 30 gives 30000 ms. One daemon timer is created
				// lazily and shared by all close tasks.
				mTimer.schedule(lSrc.getCloseTask(), cs.getTimerDelay()*1000);
			}else{
				try {
					lSrc.destroy();
				} catch (ResourceException e) {
					LOG.error("Failed to destroy the ManagedConnection: " + e.getMessage());
				}
			}
		}
	}

	public synchronized void deleteManagedConnectionAfterTimer(ManagedConnectionImpl mManagedConnectionImpl) {
		LOG.debug("Timer expired: destroy managed connection");
		// If the connection was reused or removed before the task ran, it is no longer idle and is
		// left alone.
		if (mIdleConnections.contains(mManagedConnectionImpl)) {
			try {
				mManagedConnectionImpl.destroy();
			} catch (ResourceException e) {
				LOG.error(e.getMessage());
			}

			mIdleConnections.remove(mManagedConnectionImpl);
			LOG.debug("removed managedConnection from the Idle connection pool because timer expired");
		}
	}

	public synchronized void connectionErrorOccurred(ConnectionEvent pEvent) {
		LOG.info("connectionErrorOccurred()");
		ManagedConnectionImpl lManagedConnection = (ManagedConnectionImpl) pEvent.getSource();
		
		// We always have a BDE exception as reason
		int lReason = ((BaanConnectionException)pEvent.getException()).getReason();
		
		// For reason 6 on a still-valid managed connection, only the failing handle is invalidated
		// and the managed connection is kept.
		if((BaanConnectionException.COMM_ERROR_HANDLER == lReason) && lManagedConnection.isValid()) {			
			LOG.info("connectionError reason = '" + lReason + "', Communication Error caused by BdeHandler");
			((ConnectionImpl)pEvent.getConnectionHandle()).invalidate();
		} else { 
			// No connection to baanshell or other exception so remove it from the pool
			LOG.info("connectionError reason = '" + lReason + "', Communication Error caused by Bshell");
			try {
				lManagedConnection.destroy();
			} catch (ResourceException e) {
				// nothing to do, we're going to remove from the pool
			}

			mActiveConnections.remove(lManagedConnection);
			
			// The connection may sit in either pool, so it is removed from both, and a pending
			// close task is cancelled.
			TimerCloseTask closeTask = lManagedConnection.getCloseTask();
			if(closeTask != null){
				closeTask.cancel();			
			}
			
			mIdleConnections.remove(lManagedConnection);
			LOG.info("removed managedConnection from the connection pool because error occurred");		
		}
	}

	/**
	 * Local transaction events need no pool action.
	 */
	public void localTransactionStarted(ConnectionEvent event) {
	}
	public void localTransactionCommitted(ConnectionEvent event) {
	}
	public void localTransactionRolledback(ConnectionEvent event) {
	}
}
