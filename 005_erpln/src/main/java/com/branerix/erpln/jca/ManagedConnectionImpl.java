package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.ConnectionConfig;
import com.branerix.erpln.protocol.JcaHandler;
import com.branerix.erpln.protocol.SessionLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

/**
 * One physical session serving any number of application-level handles, tracked in mConnectionSet.
 * In listener mode the handles get no BDE manager. XA and local transactions are always refused.
 */
public class ManagedConnectionImpl implements ManagedConnection 
{
    /** reference to ManagedConnectionFactory */
    private ManagedConnectionFactoryImpl mManagedConnectionFactory;
	
	/** config. spec. */
	private ConnectionSpecImpl mConfigSpec;
	
	/** connection listeners */
	private ArrayList<ConnectionEventListener> mListeners = new ArrayList<ConnectionEventListener>();

	/** session */
	private SessionLayer           mSession;
	
	/** our timer close task */
	private TimerCloseTask         mTask;
	
    /** The logger */
    private static Logger LOG = Logger.getLogger(ManagedConnectionImpl.class);

    /** PrintWriter to which logging should be sent */
    private PrintWriter mPrintWriter;
    
    /** Activation spec. for this managed connection */
    private ActivationSpec mActivationSpec;
    
    /** Set indicates the connections created out of this instance */
    private HashSet<ConnectionImpl> mConnectionSet;
    
    /** Are we in listener mode? */
    private boolean mListenMode;
    
	/** MetaData */
	private static final String  PUBLISHER_META_TAG   	   = "publishingInfo";
	
	
	/**
     * Create new instance with given ManagedConnectionFactoryImpl
     * 
     * @param managedConnectionFactory the managed connection factory
     * @param connectionSpec the connection spec.
     * @param session the session
     */
    public ManagedConnectionImpl(ManagedConnectionFactoryImpl managedConnectionFactory, 
    		ConnectionSpecImpl connectionSpec, SessionLayer session)
    {
        LOG.debug("ManagedConnectionImpl(ManagedConnectionFactoryImpl,ConnectionSpecImpl,SessionLayer)");
        mManagedConnectionFactory = managedConnectionFactory;
        
        mConfigSpec = connectionSpec;
        
        mConnectionSet = new HashSet<ConnectionImpl>();
        
        mSession = session;
        
        // connection method 4 is the listener mode
        mListenMode = (connectionSpec.getConnectionMethod() == ConnectionConfig.SOCKETIN);
    }

    /**
     * Creates a new connection handle for the underlying physical connection
     * represented by ManagedConnection. This connection handle is used by the
     * application code to refer to the underlying physical connection.
     * 
     * @param subject subject
     * @param cxRequestInfo request info
     * @return the connection
     * @throws javax.resource.ResourceException If no BDE manager can be obtained
     * @see javax.resource.spi.ManagedConnection#getConnection(Subject, ConnectionRequestInfo)
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) 
    	throws ResourceException
    {
    	// Stays null in listener mode, so ConnectionImpl must cope with a null handler.
    	JcaHandler handler = null;
    	
        LOG.debug("getConnection(Subject,ConnectionRequestInfo)");
        
        // We shouldn't need a BDE manager in case of listener mode
        if (!mListenMode)
        {
        	// The request info must be a ConnectionSpecImpl. Any other type throws
        	// ClassCastException, and null throws NullPointerException when the company is read.
        	ConnectionSpecImpl conSpec = (ConnectionSpecImpl)cxRequestInfo;
        
        	try
        	{
        		// grab a BDE manager for this connection
        		handler = mSession.getBdeManager(conSpec.getBdeManagerCompany());
        	}
        	catch (BaanConnectionException ex)
        	{
        		LOG.error("getBdeManager failed", ex);
        		
        		// The BaanConnectionException is kept as the cause. No handle is created or
        		// registered on this path.
        		throw new ResourceException("getBdeManager failed", ex);
        	}
        }
        
        // create a new application-level connection
        ConnectionImpl c = new ConnectionImpl(this, handler);
        
        // Registering the handle makes it count in getNumReferences, which destroy uses to decide
        // whether handles must be invalidated.
        addConnection(c);
        
        return c;
    }

    /**
     * Associate a looser app. level connection with this physical connection.
     * 
     * @param connection the app. level connection
     * @throws ResourceException Not supported
     */
    public void associateConnection(Object connection) throws ResourceException 
    {
        LOG.debug("associateConnection()");
        
        // Always fails, so a handle can never be moved onto another managed connection.
        throw new ResourceException("associateConnection not supported");
    }

    /**
     * Invalidates a connection allowing no further access by the application.
     * The invalidated connection will likely be replaced by a new connection.
     */
    public void cleanup() throws ResourceException 
    {
        LOG.debug("cleanup()");

        // Every handle is invalidated first and the set is emptied only afterwards, so
        // getNumReferences is 0 once this returns.
        Iterator<ConnectionImpl> i = mConnectionSet.iterator();
        
        while (i.hasNext())
        {
        	ConnectionImpl c = i.next();
        	
        	c.invalidate();
        }
        
        mConnectionSet.clear();
    }

    /**
     * Close session and invalidate ManagedConnection.
     */
    public void destroy() throws ResourceException
    {
        LOG.debug("destroy()");

        try 
        {
        	// remove any related application connections
        	if (getNumReferences() > 0)
        	{
        		// Handles are invalidated only when some remain, but the session is closed in both
        		// cases.
        		cleanup();
        	}
        	
        	// then close the session
            mSession.close();
        }
        catch (Exception e) 
        {
            // Any exception, from cleanup or from close, is wrapped here with the original as its
            // cause.
            throw new ResourceException("Connection close failed: "+e.getMessage(), e);
        }
    }
    
    /**
     * Add ConnectionEventListener to ArrayList of interested listeners. 
     * @param listener The ConnectionEventListener to notify.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) 
    {
        // A null listener throws NullPointerException here, before anything is added.
        LOG.debug("addConnectionEventListener((ConnectionEventListener)" 
                + listener.toString() + ")");
        // Duplicates are allowed, so a listener added twice is notified twice. Removing it drops
        // only one occurrence.
        mListeners.add(listener);
    }

    /**
     * Remove ConnectionEventListener from ArrayList of interested listeners. 
     * @param listener The ConnectionEventListener to remove
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) 
    {
        LOG.debug("removeConnectionEventListener((ConnectionEventListener)" 
                + listener.toString() + ")");
        mListeners.remove(listener);
    }
    
    /**
     * Send Event to all interested ConnectionEventListener
     * @param eventType of what happened.
     * @param ex exception
     * @param connectionHandle of ConnectionEvent
     */
    public void sendEvent(int eventType, Exception ex, Object connectionHandle) 
    {
        // The event source is always this managed connection, never the handle.
        ConnectionEvent event = null;
        
        if (ex == null) 
        {
            event = new ConnectionEvent(this, eventType);
        } 
        else 
        {
            event = new ConnectionEvent(this, eventType, ex);
        }

        // The handle is set only when one is given, so error events may carry no handle.
        if (connectionHandle != null) 
        {
            event.setConnectionHandle(connectionHandle);
        }

        // Listeners must not add or remove listeners from inside a callback. The for-each over the
        // ArrayList would then throw ConcurrentModificationException.
        for (ConnectionEventListener l : mListeners) 
        {
            switch (eventType) 
            {
                case ConnectionEvent.CONNECTION_CLOSED:
                    l.connectionClosed(event);
                    break;

                case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
                    l.localTransactionStarted(event);
                    break;

                case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
                    l.localTransactionCommitted(event);
                    break;

                case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
                    l.localTransactionRolledback(event);
                    break;

                case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
                    l.connectionErrorOccurred(event);
                    break;

                // Reached only inside the loop. With no listeners registered, an unknown event
                // type passes silently.
                default:
                    throw new IllegalArgumentException("Illegal eventType: "
                            + eventType);
            }
        }
    }

    /**
     * Returns XAResource
     * 
     * @return XAResource
     * @throws ResourceException Not supported
     * @see javax.resource.spi.ManagedConnection#getXAResource() 
     * @throws javax.resource.ResourceException XA Transactions not supported
     */
    public XAResource getXAResource() throws ResourceException 
    {
        LOG.debug("getXAResource()");
        
        throw new ResourceException("XA transactions are not supported");
    }

    /**
     * Returns LocalTransaction
     * 
     * @return LocalTransaction
     * @throws ResourceException Not supported
     * @see javax.resource.spi.ManagedConnection#getLocalTransaction() 
     * @throws javax.resource.ResourceException Local transactions not supported
     */
    public LocalTransaction getLocalTransaction() throws ResourceException 
    {
        LOG.debug("getLocalTransaction()");
        
        throw new ResourceException("Local transactions are not supported");
    }

    /**
     * Returns the metadata for the underlying physical connection
     * 
     * @return ConnectionMetaDataImpl
     * @see javax.resource.spi.ManagedConnection#getMetaData() 
     * @throws javax.resource.ResourceException If the info can't be fetched
     */
    public ConnectionMetaDataImpl getMetaData() throws ResourceException 
    {
        // A new metadata wrapper is built from the session on every call.
        LOG.debug("getMetaData()");
        
        // return a new meta data object
        return  new ConnectionMetaDataImpl(mSession.getMetaData());
    }

    /**
     * Obtain the log writer for this managed connection
     *
     * @return the PrintWriter in use
     * @see javax.resource.spi.ManagedConnection#getLogWriter()
     * @see #setLogWriter(java.io.PrintWriter)     
     */
    public PrintWriter getLogWriter() throws ResourceException 
    {
        LOG.debug("getLogWriter()");
        
        return mPrintWriter;
    }

    /**
     * Set the log writer for this managed connection
     *
     * @param out The PrintWriter used for the log
     * @see javax.resource.spi.ManagedConnection#setLogWriter(PrintWriter)
     * @see #getLogWriter()     
     */
    public void setLogWriter(PrintWriter out) throws ResourceException 
    {
        // out may be null, which turns logging off.
        LOG.debug("setLogWriter((PrintWriter)" + out + ")");
        mPrintWriter = out;
    }
    
    /**
     * Get any startup messages.
     * 
     * @return the startup messages of the session
     */
    public String getStartupMessages()
    {
    	return mSession.getStartupMessages();
    }
    
    /**
     * Open a file for read operations
     * 
     * @param fileName the file to open
     * @param writeLocked whether the file is opened write-locked
     * @param persistent whether the file is opened persistently
     * @return stream to read from
     * @throws IOException If open fails
     * @throws BaanConnectionException
     */
    public InputStream openForRead(String fileName, boolean writeLocked, boolean persistent)
    	throws IOException, BaanConnectionException 
    {
		// The guard skips building the message string when INFO logging is off.
		if (LOG.isInfoEnabled())
		{
			LOG.info("openForRead(" +
					fileName +
					", " + (writeLocked ? "true" : "false") +
					", " + (persistent ? "true" : "false") +
					")");
		}
		
		return mSession.openForRead(fileName, writeLocked, persistent);
    }
    
    /**
     * Open a file for write operations
     * 
     * @param fileName the file to open
     * @param writeLocked whether the file is opened write-locked
     * @return stream to write to
     * @throws IOException If file open fails
     * @throws BaanConnectionException
     */
    public OutputStream openForWrite(String fileName, boolean writeLocked) 
    	throws IOException, BaanConnectionException 
    {
		if (LOG.isInfoEnabled())
		{
			LOG.info("openForWrite(" +
					fileName +
					", " + (writeLocked ? "true" : "false") +
					")");
		}
		
		return mSession.openForWrite(fileName, writeLocked);
    }
    
    /**
     * Return <code>ManagedConnectionFactoryImpl<code/>
     * 
     * @return managed connection factory that created this managed connection
     */
    public ManagedConnectionFactoryImpl getManagedConnectionFactory()
    {
    	return  mManagedConnectionFactory;
    }

    /**
     * Return the config. spec.
     * 
     * @return the config. spec.
     */
    public ConnectionSpecImpl getConnectionSpec()
    {
    	return  mConfigSpec;
    }
    
    /**
     * Get the activation spec. for this managed connection
     * @return the activation spec.
     */
    public ActivationSpec getActivationSpec()
    {
    	return  mActivationSpec;
    }
    
    /**
     * Set the activation spec. for this managed connection
     * @param spec The activation spec.
     */
    public void setActivationSpec(ActivationSpec spec)
    {
    	mActivationSpec = spec;
    }
    
    /**
     * Called by an application connection when it closes
     * @param conn The connection to remove
     */
    public void removeConnection(ConnectionImpl conn)
    {
    	mConnectionSet.remove(conn);
    }
    
    /**
     * Called by an application connection upon creation
     * @param conn The connection to add
     */
    public void addConnection(ConnectionImpl conn)
    {
    	mConnectionSet.add(conn);
    }
    
    /**
     * Setup a listener for this managed connection with the given consumer
     * @param consumer The consumer to send BDE messages to
     * @throws ResourceException in case listener activation fails
     */
    public void activateListener(BDEConsumer consumer) throws ResourceException
    {
    	try
    	{
    		// This sends the bytes of "<publishingInfo type='BDE'/>", encoded with the platform
    		// default charset because getBytes has no argument.
    		mSession.activateListener(consumer, ("<" + PUBLISHER_META_TAG + " type='BDE'/>").getBytes());
    	}
    	catch (BaanConnectionException ex)
    	{
    		throw new ResourceException("Activating listener failed", ex);
    	}
    }
    
    /**
     * Create a close task for this managed connection
     * @param manager the connection manager
     */
    public void createCloseTask(ConnectionManagerImpl manager)
    {
    	// Each call replaces any task created before. Only the latest one is returned by
    	// getCloseTask.
    	mTask = new TimerCloseTask(manager, this);
    }
    
    /**
     * Retrieve the close task we created before
     * @return the close task
     */
    public TimerCloseTask getCloseTask()
    {
    	return mTask;
    }
    
    /**
     * Return the number of outstanding references
     */
    public int getNumReferences()
    {
    	// Counts registered handles only: added in getConnection, removed by removeConnection or
    	// cleanup.
    	return mConnectionSet.size();
    }
    
    @Override
    public String toString()
    {
    	// Falls back to Object's identity string when no config spec is set.
    	String result = super.toString();
    	
    	if (mConfigSpec != null)
    	{
    		result = mConfigSpec.toString();
    	}
    	
    	return result;
    }
    
    public boolean isValid()
    {
    	return mSession.isValid();
    }
}
