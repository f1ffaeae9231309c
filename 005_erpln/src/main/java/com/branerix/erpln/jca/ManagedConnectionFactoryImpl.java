package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.ConnectionConfig;
import com.branerix.erpln.protocol.DsSessionLayer;
import com.branerix.erpln.protocol.SessionLayer;
import com.branerix.erpln.protocol.SocketSessionLayer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * The ManagedConnectionFactory provides the Application Server<br> 
 * with a vendor specific connectionFactory to communicate to the EIS system.
 */
public class ManagedConnectionFactoryImpl 
  implements ManagedConnectionFactory
{
  private static Logger LOG = Logger.getLogger(ManagedConnectionFactoryImpl.class);
  private PrintWriter mLogWriter;
  private String mMapFile;
  /**
   * Null means no user mapping. It is rebuilt from the map file each time a connection factory is
   * created.
   */
  private volatile PrincipalMap mPrincipalMap = null;
  private String mOutboundConnectionPoint;
  /* Implementation of the external activation interface,
   * only required if the activation type of a connection point starts with "EA:"
   */
  private IExternalActivation m_externalActivation;
  /* Key and trust store of the baanlogin_ssl activation type (path, password) */
  private String[] mKeyStore;
  private String[] mTrustStore;
  ManagedConnectionFactoryImpl() {
	  
  }
  
  /**
   * Needed only for connection points whose activation type starts with "EA:". Without it such
   * requests fail.
   */
  ManagedConnectionFactoryImpl(IExternalActivation iExternalActivation) {
	  this();
	  this.m_externalActivation = iExternalActivation;
  }
  
  /**
   * Implementation of the interface method.<br>
   * It should return a ConnectionFactory with the appropriate <br>
   * interface for the client. In CCI- language thats the <br>
   * ConnectionFactory interface. 
   * @throws ResourceException 
   * @return Object holding connectionfactory
   */
  public Object createConnectionFactory() 
    throws ResourceException
  {
    LOG.debug("createConnectionFactory()");
    // Reloads the principal map for every new connection factory.
    processMapFile();    
    return new ConnectionFactoryImpl(this,null);
  }
  
  /**
   * Implementation of the interface method.<br>
   * It should return a ConnectionFactory with the appropriate <br>
   * interface for the client. In CCI- language thats the <br>
   * ConnectionFactory interface. 
   * @param connectionMgr
   * @throws ResourceException 
   * @return Object holding connectionfactory
   */
  public Object createConnectionFactory(ConnectionManager connectionMgr) 
    throws ResourceException
  {
    // connectionMgr must not be null here, since toString is called on it.
    LOG.debug("createConnectionFactory((ConnectionManager)" + connectionMgr.toString() + ")");
    processMapFile();    
    return new ConnectionFactoryImpl(this,connectionMgr);
  }

  /** This method creates a new managed connection for the application.<br>
   *  The authentication information is given by javax.resource.Subject.<br> 
   *  If an existing managed connection can be reused, then the method {@link ConnectionManager}<br>
   *  gives control to {@link ManagedConnectionFactory#matchManagedConnections} method. 
   * @return ManagedConnectionImpl holding connected connection of connectiontype<br>
   * defined in argument cxRequestInfo.
   * @param subject holding authentication information. Only used when {@link #matchManagedConnections} <br>
   * fails and returns null. When used then Credentials for user, password <br>
   * will be set in the ConnectionSpecImpl.
   * @param cxRequestInfo holding connectionspecimpl specifying connectionpoint.<br>
   * When value holds <code>null</code>, then the default connectionpoint attribute<br>
   * is used as specified in Deployment description is used.
   * @throws javax.resource.ResourceException 
   */  
  public ManagedConnection createManagedConnection(Subject subject, 
                                                   ConnectionRequestInfo cxRequestInfo) 
    throws ResourceException
  {
    if (LOG.isDebugEnabled()) 
      LOG.debug("createManagedConnection((Subject),(ConnectionRequestInfo))");
    // if cxRequestInfo == null, then use the default outbound connection point
    if (cxRequestInfo == null) {
      // Both the empty and the null default are rejected.
      if (mOutboundConnectionPoint != null && mOutboundConnectionPoint.length() > 0) {
        cxRequestInfo = new ConnectionSpecImpl(mOutboundConnectionPoint);
      }
      else
        throw new ResourceException( "No default connectionPoint available");
    } 
    
    // Inbound requests skip credentials and connection-method handling entirely.
    if (cxRequestInfo instanceof ActivationSpecImpl)
    {
      return createInboundConnection((ActivationSpecImpl) cxRequestInfo);
    }
    if (!(cxRequestInfo instanceof ConnectionSpecImpl))
      throw new ResourceException("ConnectionRequestInfo not of type ConnectionSpecImpl");
    
    ConnectionSpecImpl connRequest = (ConnectionSpecImpl) cxRequestInfo;
    int connectionMethod = connRequest.getConnectionMethod();
    SessionLayer peer = null;
    // intercept external activation on the activation string
    if (connectionMethod == ConnectionConfig.SOCKET_ACTIVATION)
    {
      String activationString = connRequest.getActivationType();
      LOG.info("External Activation detected, activation string = '" + activationString+"'");
      if (m_externalActivation != null)
      {
        String backend = m_externalActivation.startBackend(activationString);
        LOG.info("Returned reference from External Activation = '"+backend+"'");
        ConnectionSpecImpl ci = createConnectionConfig(backend);
        peer = new SocketSessionLayer();
        try
        {
          peer.connect(ci);  
          // The original request, not ci, is stored with the connection.
          return new ManagedConnectionImpl(this,connRequest,peer);  
        }
        catch(BaanConnectionException bce)
        {
          LOG.error("createManagedConnection --> exception",bce);
          throw new ResourceException("createManagedConnection (External Activation) failed",bce);          
        }
      }
      else
      {
        LOG.error("Connection configured for external activation but no implementation provided");
        throw new ResourceException("Connection configured for external activation but no implementation provided");        
      }
    }
    
    // Taken from the Subject when one is given, otherwise from the user and password in the
    // request.
    PasswordCredential credential = getPasswordCredential(subject,connRequest);
    if (credential == null)
      throw new ResourceException("No credentials supplied");
    
    try
    {
      ConnectionSpecImpl ci = createConnectionConfig(connRequest,credential);   
      // Methods 3 and 7 use a socket session. All others (1, 2, 4 and 6) use DsSessionLayer.
      if ((connectionMethod == ConnectionConfig.SOCKETOUT) ||
        (connectionMethod == ConnectionConfig.SOCKETOUT_SSO))
        peer = new SocketSessionLayer();
      else if (connectionMethod == ConnectionConfig.BAANLOGIN_SSL)
        peer = new DsSessionLayer(getSSLSocketFactory());
      else
        peer = new DsSessionLayer();
      peer.connect(ci);  
      // pass the specification including the credentials
      return new ManagedConnectionImpl(this,ci,peer);  
    }
    catch(BaanConnectionException bce)
    {
      LOG.error("createManagedConnection --> exception[" + bce.toString()+"]");
      if (mLogWriter != null)
        mLogWriter.println(bce);
      throw new ResourceException("createManagedConnection failed",bce);
    }
  }
  
  private ManagedConnection createInboundConnection(ActivationSpecImpl cxRequestInfo)
    throws ResourceException
  {
    // Connects before building the spec, so a failed connect never produces a managed connection.
    SessionLayer peer = new SocketSessionLayer();
    try
    {
      peer.connect(cxRequestInfo);        
    }
    catch(BaanConnectionException bce)
    {
      LOG.info("createInboundConnection --> exception[" + bce.toString()+"]");
      if (mLogWriter != null)
        mLogWriter.println(bce);
      throw new ResourceException("createManagedConnection failed",bce);
    }

    // Create empty ConnectionSpec and set port from inbound request.
    ConnectionSpecImpl connSpecImpl = new ConnectionSpecImpl();
    // Only the port is known for an inbound connection. "socketin" makes getConnectionMethod
    // return 4.
    connSpecImpl.setPort(cxRequestInfo.getPort());
    connSpecImpl.setActivationType("socketin");
    ManagedConnectionImpl mci = new ManagedConnectionImpl(this,connSpecImpl,peer);
    mci.setActivationSpec(cxRequestInfo);
    return mci;
  }
    
  /**
   * This method returns a managed connection from <br> 
   * the pool, which is the best suited for the given
   * application and infrastructure parameters.
   * @param candidateSet holds set with candidate managed connections.
   * @param subject holding authentication information.
   * @param cxRequestInfo holding connectionrequest info, like for instance, desired connectiontype.
   * @return If no applicable connection can be found, null value is returned.
   */
  public ManagedConnection matchManagedConnections(Set candidateSet, Subject subject, 
                                                   ConnectionRequestInfo cxRequestInfo) 
    throws ResourceException
  {
    ConnectionSpecImpl connectionSpec;
    // Same default connection point fallback as createManagedConnection, so both build comparable
    // specs.
    if (cxRequestInfo == null) {
      if (mOutboundConnectionPoint == null || mOutboundConnectionPoint.length() <= 0) 
        throw new ResourceException( "No default connectionpoint available");
      connectionSpec = new ConnectionSpecImpl(mOutboundConnectionPoint);
    }
    else
      if ((cxRequestInfo instanceof ConnectionSpecImpl)) {
        connectionSpec = (ConnectionSpecImpl) cxRequestInfo;
      }
      else
        throw new ResourceException("ConnectionRequestInfo not of type ConnectionSpecImpl");
    return matchManagedConnections (candidateSet.iterator(), subject, connectionSpec);
  }  
  
  /**
   * This method returns a managed connection from <br>
   * the pool, which is the best suited for the <br>
   * given application and infrastructure connection request parms.
   * 
   * @param iterator holds iterator to set with candidate managed connections.
   * @param subject holding authentication information.
   * @param cxRequestInfo holding connectionrequest info, like for instance, desired connectiontype.
   * @return If no applicable connection can be found, null value is returned.
   * @throws ResourceException when no password credentials supplied or when fetching <br>
   * details from connectionpoint fails.  
   */
  public ManagedConnection matchManagedConnections(Iterator iterator, 
                                                   Subject subject,
                                                   ConnectionSpecImpl cxRequestInfo)
    throws ResourceException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("matchManagedConnections((Set)" + iterator.toString() + 
        ", (Subject)" + ((subject == null) ? "null" : subject.toString()) +
        ", (ConnectionRequestInfo)" + ((cxRequestInfo == null) ? "null" : cxRequestInfo.toString()) + ")");
    }
    /**
     * Validate subject and determine the credential that <br>
     * is associated with this resource adapter instance.
     */
    PasswordCredential credential = getPasswordCredential(subject,cxRequestInfo);
    if (credential == null)
      throw new ResourceException("No credentials supplied");

    // Builds the spec exactly as createManagedConnection stores it, including user mapping, so
    // ConnectionSpecImpl.equals can compare it with the stored spec.
    ConnectionSpecImpl ci = createConnectionConfig(cxRequestInfo,credential);   
    
    /**
     * Iterate through the connection pool and find a valid <br>
     * ManagedConnection instance, and return it.
     */
    while (iterator.hasNext())
    {
      Object connectionObject = iterator.next();
      if (connectionObject instanceof ManagedConnectionImpl)
      {
        ManagedConnectionImpl mcImpl = (ManagedConnectionImpl) connectionObject;
        ManagedConnectionFactoryImpl connectionFactory = mcImpl.getManagedConnectionFactory();
        // isValid is checked last, so it only runs on candidates whose spec and factory already
        // match.
        if ( ci.equals(mcImpl.getConnectionSpec()) &&
             connectionFactory.equals(this)  &&
             mcImpl.isValid())
        {
          LOG.debug("Re-using idle connection of ERP user: " + ci.getUser());
          return mcImpl;
        }
      }
    }

    /**
     * If no matching connection is found, then simply <br>
     * return null, so that a new connection will be created.
     */
    return null;
  }

  /**Managedconnectionfactory holds a log writer to log to 
   * @return PrintWriter
   */
  public PrintWriter getLogWriter() 
    throws ResourceException
  {
    LOG.debug("getLogWriter()");
    return mLogWriter;
  }
  
  /**
   * Sets the printwriter from the Application Server for <br>
   * trace information. Propagation services can use this<br>
   * to log error information. If connection pooling of the <br>
   * connectionmanager is used, then each
   * ManagedConnection creates a ConnectionEvent. The
   * output will be a String resulting of the call of the <br>
   * toString method of the ConnectionEvent.
   * @param out the PrintWriter for for logging data.
   * @throws ResourceException not used
   */  
  public void setLogWriter(PrintWriter out) 
    throws ResourceException
  {
    // out may be null, which turns logging off.
    LOG.debug("setLogWriter((PrintWriter)" + out + ")");
    mLogWriter = out;
  }
  
  /**
   * Validate subject and determine credential associated <br> 
   * with this resource adapter instance.
   * @param subject holding Authentication information about to be established
   * connection.
   * @param cxRequestInfo ConnectionSpecImpl holding connection specs regarding <br>
   * username and password.
   * @return PasswordCredential, when credential found.
   * @throws ResourceException when no PasswordCredentials supplied.
   */
  private PasswordCredential getPasswordCredential(Subject subject,                                         
                                                   ConnectionSpecImpl cxRequestInfo)
    throws ResourceException
  {    
    PasswordCredential credential = null;
    /*
     *  Only a PasswordCredential is considered, other subject
     *  information is ignored
     */
    if (subject == null)
    {
       // Use ConnectionRequestInfo as source for credentials
      if (cxRequestInfo == null)
        LOG.warn("No Subject and no ConnectionRequestInfo supplied");
      else
      {      
        if (LOG.isDebugEnabled())
          LOG.debug("Using ConnectionRequestInfo to create PasswordCredential instance");
        
        // The request password must not be null. The constructors default it to "".
        credential = new PasswordCredential( cxRequestInfo.getUser(),
                                             cxRequestInfo.getPassword().toCharArray());
        credential.setManagedConnectionFactory(this);
      }
    }
    else
    {
      if ( LOG.isDebugEnabled())
        LOG.debug("Using Subject to create PasswordCredential instance");
      
      // Run privileged because reading a Subject's private credentials needs a permission check
      // under a security manager.
      credential = (PasswordCredential) AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        public Object run()
        {
          Set<PasswordCredential> credentials = subject.getPrivateCredentials(PasswordCredential.class);
          for (PasswordCredential currentCredential : credentials)
          {
            // The first credential bound to this factory wins. This class does not override
            // equals, so this is an identity check.
            if (currentCredential.getManagedConnectionFactory().equals(ManagedConnectionFactoryImpl.this))
            {
              if (LOG.isDebugEnabled())
                LOG.debug("Found matching PasswordCredential for user:" + currentCredential.getUserName());
              
              return currentCredential;
            }
          }
          LOG.info("No matching PasswordCreditial found");
          return null;
        }
      });
    }
    
    // Never returns null. A missing credential raises SecurityException, which is a
    // ResourceException.
    if (credential == null)
      throw new javax.resource.spi.SecurityException("No PasswordCredential found");
    else 
      return credential;    
  }
  
  public ConnectionSpecImpl createConnectionConfig(String reference)
    throws ResourceException
  {
    // Only backend and port are set. The empty activation type makes getConnectionMethod return 3,
    // the socket method.
    ConnectionSpecImpl ci = new ConnectionSpecImpl();
    /* Expect a reference of the form "tcp://<hostname>:<portnumber>"
     */
    if ((reference != null) && reference.startsWith("tcp://"))
    {
      int idx = reference.lastIndexOf(":");
      if (idx < 6)
        throw new ResourceException("Invalid port number in backend reference: " + reference);
      String stringPort = reference.substring(idx + 1);
      String hostName = reference.substring(6,idx);
      
      int port;
      try {
        port = Integer.parseInt(stringPort);
      }
      catch (NumberFormatException nfe)
      {
        throw new ResourceException("Invalid port number in backend reference: " + reference);
      }
      ci.setBackend(hostName);
      ci.setPort(port);
    }
    else {
      throw new ResourceException("Invalid backend reference: " + reference);
    }
    
    return ci;
  }
  
  /**
   * Combines the vendor specific parameters with the authentication<br>
   * like username and password and returns the result in one 
   * ConnectionSpecImpl instance. Mapped users from the principal map are applied.
   * @param cxRequestInfo holding vendor specific properties.
   * @param credential holding userauthorisation values.
   * @return ConnectionSpecImpl holding server related parameters/properties.
   */
  public ConnectionSpecImpl createConnectionConfig(ConnectionSpecImpl cxRequestInfo,                                      
                                                   PasswordCredential credential)
    throws ResourceException
  {
    // clone to leave the request unchanged
    ConnectionSpecImpl ci = (ConnectionSpecImpl)cxRequestInfo.clone();
    // The Subject or request user is kept unless the principal map has an entry for it.
    String userName = credential.getUserName();    
    String password = new String(credential.getPassword());
    
    PrincipalMap principalMap = mPrincipalMap;
    if (principalMap != null) {
      // The map is keyed by backend host and the original credential user. A match replaces both
      // user and password.
      PrincipalMapEntry entry = principalMap.getEntry(ci.getBackend(), credential.getUserName());
      if (entry != null)
      {
          userName = entry.getUser();
          password = entry.getPassword();
          if (LOG.isDebugEnabled())
            LOG.debug("Map user: " + credential.getUserName() + " on ERP user: " + userName);
      }
    }
    ci.setUser(userName);
    ci.setPassword(password);
    return ci;
  }

  void setKeyStore(String path, String password)
  {
    mKeyStore = new String[] { path, password };
  }

  void setTrustStore(String path, String password)
  {
    mTrustStore = new String[] { path, password };
  }

  /**
   * SSL sockets with the configured key and trust stores; the JVM's defaults where none is set.
   */
  private SSLSocketFactory getSSLSocketFactory() throws ResourceException
  {
    try
    {
      KeyManager[] keyManagers = null;
      TrustManager[] trustManagers = null;
      if (mKeyStore != null)
      {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadStore(mKeyStore), mKeyStore[1] == null ? null : mKeyStore[1].toCharArray());
        keyManagers = kmf.getKeyManagers();
      }
      if (mTrustStore != null)
      {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadStore(mTrustStore));
        trustManagers = tmf.getTrustManagers();
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers, trustManagers, null);
      return context.getSocketFactory();
    }
    catch (Exception e)
    {
      throw new ResourceException("Cannot set up SSL: " + e.getMessage(), e);
    }
  }

  private static KeyStore loadStore(String[] store) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(store[0]))
    {
      keyStore.load(in, store[1] == null ? null : store[1].toCharArray());
    }
    return keyStore;
  }

  public String getOutboundConnectionPoint() {
    return mOutboundConnectionPoint;
  }
  public void setOutboundConnectionPoint(String outboundConnectionPoint) {
    LOG.debug("setOutboundConnectionPoint(String " + outboundConnectionPoint + ")");
    mOutboundConnectionPoint = outboundConnectionPoint;
  }
  
  public void setMapFile(String mapFile)
  {
    LOG.debug("setMapFile(" + mapFile + ")");
    mMapFile = mapFile;
  }
  public String getMapFile()
  {
    LOG.debug("getMapFile()");
    return mMapFile;
  }
  
  private void processMapFile()
  {
    if (LOG.isDebugEnabled())
      LOG.debug("processMapFile(), mapFile: " + ((mMapFile == null) ? "null" : mMapFile));
            
    // A null or empty map file name leaves the current map unchanged.
    if (mMapFile != null && mMapFile.length() > 0)
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      // Resolved through the context class loader, so the name is a classpath resource path, not a
      // file path.
      URL url = loader.getResource(mMapFile);
      
      if (url == null)
      {
        LOG.info("mapFile not found: " + mMapFile);
        // A missing resource keeps any previously loaded map.
        return;
      }
      
      PrincipalMap principalMap = new PrincipalMap(url);
      
      if (!principalMap.init())
      {
        LOG.info("Failed to generate principal map from file: " + mMapFile);
        // A failed init clears the map, so no users are mapped.
        mPrincipalMap = null;
      }
      else
        mPrincipalMap = principalMap;
    }
  }
  
}
