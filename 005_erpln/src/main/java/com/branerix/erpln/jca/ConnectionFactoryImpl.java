package com.branerix.erpln.jca;

import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Logger;

/**
 * CCI connection factory that hands every request to its connection manager, which is
 * ConnectionManagerImpl when none is supplied. Each factory instance owns its own connection
 * points cache.
 */
public class ConnectionFactoryImpl implements ConnectionFactory, Serializable, Referenceable {
	private ManagedConnectionFactory mManagedConnectionFactory;
	private ConnectionManager mConnectionManager;
	private Reference mReference;

	private static Logger LOG = Logger.getLogger(ConnectionFactoryImpl.class);
	private ConnectionPointsManager mConnPointsManager = new ConnectionPointsManager();

	/**
	 * Construct the connection factory using a default ManagedConnectionFactory
	 * and the default ConnectionManager.
	 */
	public ConnectionFactoryImpl() {
		this(new ManagedConnectionFactoryImpl(), null);
	}
	
	public void destroy() {
		LOG.debug("destroy");
		// Only the built-in manager is torn down here; with a supplied manager, neither its
		// connections nor the connection points cache are touched.
		if (mConnectionManager instanceof ConnectionManagerImpl) {
			// Close all connections in the pools by shutting down all ManagedConnection instances
			((ConnectionManagerImpl)mConnectionManager).destroy();
			// Remove the connection points from the cache
			mConnPointsManager.cleanup();
		}
	}
	
	/**
	 * The file name is only logged; the whole cache is cleared whatever file changed.
	 */
	public void update(String filename){
		LOG.debug("update connection point " + filename);
		// Clear the cache
		mConnPointsManager.cleanup();
	}

	public ConnectionFactoryImpl(ManagedConnectionFactory pManagedConnectionFactory, ConnectionManager pConnectionManager) {
		super();
		LOG.debug("ConnectionFactoryImpl(ManagedConnectionFactory, ConnectionManager)");
		mManagedConnectionFactory = pManagedConnectionFactory;
		if (pConnectionManager == null) {
			// No connection manager provided, so use the default implementation
			mConnectionManager = new ConnectionManagerImpl();
		} else {
			// Use the provided connection manager implementation
			mConnectionManager = pConnectionManager;
		}
	}
	
	/**
	 * Constructs a ConnectionFactoryImpl using default implementations of ManagedConnectionFactory and ConnectionManager.
	 * 
	 * @param mActivation External activation passed to the ManagedConnectionFactory
	 */
	public ConnectionFactoryImpl(IExternalActivation mActivation) {
		this(new ManagedConnectionFactoryImpl(mActivation), null);
	}

	/**
	 * @see javax.resource.cci.ConnectionFactory#getConnection(ConnectionSpec)
	 */
	public Connection getConnection(ConnectionSpec pConnectionSpec) throws ResourceException {
		LOG.debug("getConnection((ConnectionSpec)");
		// A null spec, or one that is not also ConnectionRequestInfo, is rejected.
		if (pConnectionSpec instanceof ConnectionRequestInfo) {
			if(pConnectionSpec instanceof ConnectionSpecImpl){
				// Connection points are loaded on every request, before allocation, so the spec
				// carries the manager when the pool matches or creates a connection.
				mConnPointsManager.load();
				((ConnectionSpecImpl)pConnectionSpec).setConnectionPointsManager(mConnPointsManager);
			}
			return (Connection) mConnectionManager.allocateConnection(mManagedConnectionFactory, (ConnectionRequestInfo) pConnectionSpec);
		} else {
			throw new ResourceException("Wrong type of iConnectionSpec");
		}
	}

	/**
	 * @see javax.resource.cci.ConnectionFactory#getConnection()
	 */
	public Connection getConnection() throws ResourceException {
		LOG.debug("getConnection()");
		// With null request info, ConnectionManagerImpl skips both pools and always creates a new
		// managed connection.
		return (Connection) mConnectionManager.allocateConnection(mManagedConnectionFactory, null);
	}

	/**
	 * @see javax.resource.cci.ConnectionFactory#getMetaData()
	 */
	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		LOG.debug("ConnectionFactoryImpl::getMetaData()");
		return new ResourceAdapterMetaDataImpl();
	}

	/**
	 * Not implemented; always throws a ResourceException.
	 * 
	 * @see javax.resource.cci.ConnectionFactory#getRecordFactory()
	 * @see javax.resource.cci.RecordFactory
	 */
	public RecordFactory getRecordFactory() throws ResourceException {
		LOG.debug("getRecordFactory()");
		throw new ResourceException("ConnectionFactoryImpl.getRecordFactory() not implemented");
	}

	/*
	 * Referenceable
	 */

	public void setReference(Reference mReference) {
		// A null reference fails here on toString() before it is stored.
		LOG.debug("setReference((Reference)"+ mReference.toString() + ")");
		this.mReference = mReference;
	}

	public Reference getReference() throws NamingException {
		LOG.debug("getReference()");
		return this.mReference;
	}

	/**
	 * Active and idle connections per tenant and user; empty with a supplied connection manager.
	 */
	public List<PoolStatistics> getPoolStatistics() {
		if (mConnectionManager instanceof ConnectionManagerImpl) {
			return ((ConnectionManagerImpl) mConnectionManager).getPoolStatistics();
		}
		return new ArrayList<PoolStatistics>();
	}

	/**
	 * Key store with the client certificate for the baanlogin_ssl activation type.
	 */
	public void setKeyStore(String pPath, String pPassword) {
		if (mManagedConnectionFactory instanceof ManagedConnectionFactoryImpl) {
			((ManagedConnectionFactoryImpl) mManagedConnectionFactory).setKeyStore(pPath, pPassword);
		}
	}

	/**
	 * Trust store with the backend's certificate for the baanlogin_ssl activation type.
	 */
	public void setTrustStore(String pPath, String pPassword) {
		if (mManagedConnectionFactory instanceof ManagedConnectionFactoryImpl) {
			((ManagedConnectionFactoryImpl) mManagedConnectionFactory).setTrustStore(pPath, pPassword);
		}
	}

	public void setLocation(String name) {
		mConnPointsManager.setConnectionPointsLocation(name);		
	}
	
	public ConnectionPointsManager getConnectionPointsManager(){
		return mConnPointsManager;
	}

}
