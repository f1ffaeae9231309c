package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.ConnectionConfig;
import com.branerix.erpln.util.ConnectionPoint;
import com.branerix.erpln.util.ConnectionPointActivation;
import com.branerix.erpln.util.ConnectionPointsManager;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

import org.apache.log4j.Logger;

/**
 * ConnectionSpecImpl contains the connection configuration for one <br>
 * connectionpoint, including the username and password. <br>
 * When a connectionpoint is given, the backend related properties <br>
 * are retrieved from the ConnectionPoints. <br>
 */
public class ConnectionSpecImpl
  implements ConnectionSpec, ConnectionRequestInfo, ConnectionConfig
{
  private static Logger LOG = Logger.getLogger(ConnectionSpecImpl.class);
  /**
   * -1 means no company is set, and resolveConnectionPoint only fills the company from the
   * activation while it is still -1.
   */
  private int mCompany = -1;
  /**
   * -1 means no BDE Manager company. A value is only taken from an alias connection point.
   */
  private int mBdeManagerCompany = -1;  private int mPort;
  private int mTimerDelay = 0;
  private int mMaxReferences = 0;
  private int mMaxConnections = 0;
  private String mBackend;
  private String mUserName = "";
  private String mPassword = "";
  private String mActivationType = "";
  private String mBSE;
  private String mBshellName;
  private String mCommand;
  private String mDaemonOptions;  
  private String mConnectionPoint;
  private String mTenant;
  private String mClientLanguage;
  private String mClientLocale;
  private int mMaxThreads;
  /**
   * False while the backend fields still have to be loaded from the connection point. This happens
   * once a ConnectionPointsManager is set.
   */
  private boolean mResolved;
  /**
   * True while mCompany, or mUserName and mPassword, hold the values filled from the activation
   * of the resolved connection point, or mBdeManagerCompany the one from its alias;
   * setConnectionPoint clears them again.
   */
  private boolean mCompanyFromActivation;
  private boolean mUserFromActivation;
  private boolean mBdeManagerCompanyFromAlias;
  private ConnectionPointsManager mConnectionPointsManager;
  /**
   * Constructor used to create connection specifications for ConnectionPoints.
   * @param connectionpoint to use for this ConnectionSpec
   */
  public ConnectionSpecImpl(String connectionpoint)
  {
    // Only the name is stored. Backend, port and BSE stay null or 0, and the activation type stays
    // "", until the point is resolved.
    mConnectionPoint = connectionpoint;
    mResolved = false;
  }
  
  /**
   * Constructor used to create connection specifications with explicit backend details.
   * @param backend hostname or ip-address of the Baan server.
   * @param activationtype type of activation.
   * @param port portnumber of the backend
   * @param bse name of BSE
   * @param bshell name of BSHELL
   * @param command connector options
   * @param daemonoptions daemon options
   * @param company number
   */
  public ConnectionSpecImpl(String backend,String activationtype, int port, String bse, String bshell, String command,String daemonoptions,int company)
  {
    mBackend = backend;
    mActivationType = activationtype;
    mPort = port;
    mBSE = bse;
    mBshellName = bshell;
    mCommand = command;
    mDaemonOptions = daemonoptions;
    mCompany = company;
    // Marked resolved so that a later setConnectionPointsManager never overwrites these explicit
    // values.
    mResolved = true;
  }
  
  
  
  /**
   * Default Constructor.
   */
  public ConnectionSpecImpl()
  {
    mUserName = "";
    mPassword = "";
    mConnectionPoint = null;
    mTimerDelay = 0;
    mMaxConnections = 0;
    mMaxReferences = 0;
    mActivationType = "";
    mBdeManagerCompany = -1;
    mCompany = -1;
    // Resolved with no connection point, so setting a manager never triggers a lookup. clone()
    // copies such specs through the explicit constructor.
    mResolved = true;
  }
  
  /**
   * Clones this connectionspecifications.
   * @return new clone of the original object.
   */
  public Object clone()
  {
    ConnectionSpecImpl clone;
    // The name constructor resets mResolved to false, so this branch copies the resolved flag and
    // all backend fields by hand. The manager is copied too, so a later setConnectionPoint on the
    // clone can still resolve.
    if (mConnectionPoint != null) {
      clone = new ConnectionSpecImpl(mConnectionPoint);
      clone.mConnectionPointsManager = mConnectionPointsManager;
      clone.mActivationType = mActivationType;
      clone.mBackend = mBackend;
      clone.mPort = mPort;
      clone.mBSE = mBSE;    
      clone.mBshellName = mBshellName;
      clone.mCommand = mCommand;
      clone.mDaemonOptions = mDaemonOptions;
      clone.mCompany = mCompany;
      clone.mResolved = mResolved;
    } else {
      // This constructor marks the clone resolved and does not carry the manager over.
      clone = new ConnectionSpecImpl(mBackend,mActivationType,mPort,mBSE,mBshellName,mCommand,mDaemonOptions,mCompany);           
    }
    // These fields are not taken by either constructor and are copied for both branches.
    clone.mTimerDelay = mTimerDelay;
    clone.mMaxReferences = mMaxReferences;
    clone.mMaxConnections = mMaxConnections;
    clone.mUserName = mUserName;
    clone.mPassword = mPassword;
    clone.mBdeManagerCompany = mBdeManagerCompany;
    clone.mTenant = mTenant;
    clone.mClientLanguage = mClientLanguage;
    clone.mClientLocale = mClientLocale;
    clone.mMaxThreads = mMaxThreads;
    clone.mCompanyFromActivation = mCompanyFromActivation;
    clone.mUserFromActivation = mUserFromActivation;
    clone.mBdeManagerCompanyFromAlias = mBdeManagerCompanyFromAlias;
    return clone;    
  }
  
  /* This method returns the timer delay <br>
   * of the connectionpoint.
   */  
  public int getTimerDelay()
  {
    return mTimerDelay;
  }
  
  public void setTimerDelay( int delay)
  {
    mTimerDelay = delay;
  }
  
  /**
   * Returns the UserName.
   */
  public String getUser() 
  {
    return mUserName;
  }
  
  /**
   * Sets the Username for the connection.
   * @param username
   */  
  public void setUser(String username)
  {
    mUserName = username;
    mUserFromActivation = false;
  }
  
  /**
   * Returns the password for the connection
   */
  public String getPassword()
  {
    return mPassword;
  }

  /**
   * Sets the password for the connection
   * @param password
   */
  public void setPassword(String password)
  {
    mPassword = password;
    mUserFromActivation = false;
  }

  
  /**
   * Gives the name of the connectionpoint where the connection goes to
   */
  public String getConnectionPoint()
  {
    return mConnectionPoint;
  }

  public void setConnectionPoint(String connectionpoint)
    throws ResourceException
  {
    // Resolves immediately when a manager is present, and may then throw. Otherwise resolution is
    // deferred until setConnectionPointsManager is called. Values filled from the previous
    // point are cleared, so that the new point fills them.
    mConnectionPoint = connectionpoint;
    if (mCompanyFromActivation)
      mCompany = -1;
    if (mUserFromActivation)
    {
      mUserName = "";
      mPassword = "";
    }
    if (mBdeManagerCompanyFromAlias)
      mBdeManagerCompany = -1;
    mCompanyFromActivation = mUserFromActivation = mBdeManagerCompanyFromAlias = false;
    if (mConnectionPointsManager != null)
      resolveConnectionPoint();
    else
      mResolved = false;    
  }
  
  /**
   * Holds the type of activation, for instance
   * rexec, socketin or socketout.
   */
  public String getActivationType()
  {
    return mActivationType;
  }  
  
  /**
   * Method used to set the activation type.
   */
  public void setActivationType(String type)
  {
    mActivationType = type;
  }
  
  /**
   * Return the hostname or ip address.
   */
  public String getBackend()
  {
    return mBackend;
  }
  
  /**
   * Sets the name of the Backendserver
   */
  public void setBackend(String hostname)
  {
    mBackend = hostname;
  }

 /**
  * returns the portnumber for the connection.
  */
  public int getPort()
  {
    return mPort;
  }

  /**
   * Set port.
   * @param port used for this connection.
   */
  public void setPort (int port)
  {
    mPort = port;
  }

  /**
   * Get number of Baandata company.
   * @return number of company
   */
  public int getCompany()
  {
    return mCompany;
  }

  /**
   * Set number of Baandata company.
   * @param company number of the Baandata company
   */
  public void setCompany (int company)
  {
    mCompany = company;
    mCompanyFromActivation = false;
  }
 
  /**
   * Get number of company of the BDE Manager.
   * @return number of company of the BDE Manager
   */
  public int getBdeManagerCompany()
  {
    return mBdeManagerCompany;
  }

  /**
   * Set number of company of the BDE Manager for a managed connection.
   * @param company number of the BDE Manager
   */
  public void setBdeManagerCompany (int company)
  {
    mBdeManagerCompany = company;
    mBdeManagerCompanyFromAlias = false;
  }
  
  /**
   * Get maximum of references for reference counting.
   * @return maximum.
   */
  public int getMaxReferences()
  {
    return mMaxReferences;
  }
  
  /**
   * Set maximum of references for reference counting.
   * @param maxreferences maximum of references for reference counting
   */
  public void setMaxReferences (int maxreferences)
  {
    mMaxReferences = maxreferences;
  }
  
  /**
   * Get maximum of connections for this connectionpoint.
   * @return maximum number of connections.
   */
  public int getMaxConnections()
  {
    return mMaxConnections;
  }

  /**
   * Set the maximum of connections for this connectionpoint.
   * @param maxconnections maximum number of connections for this connectionpoint.
   */
  public void setMaxConnections(int maxconnections)
  {
    mMaxConnections = maxconnections;
  }

  /**
   * Get the internal bse-name.
   */
  public String getBSE()
  {
    return mBSE;
  }
  
  /**
   * Set the internal bse name
   * @param bse name of the internal bse.
   */
  public void setBSE(String bse)
  {
    mBSE = bse;
  }
  
  /**
   * Get the internal BShell name
   */
  public String getBshellName()
  {
    return mBshellName;
  }
  
  /**
   * Set name of the bshell 
   * @param bshell name of the BShell
   */
  public void setBshellName(String bshell)
  {
    mBshellName = bshell;
  }

  /**
   * Get the connectoroptions used to connect to the BaanServer.
   */
  public String getCommand()
  {
    return mCommand;
  }

  /**
   * Set the connectoroptions
   * @param commandstring holding the connector options.
   */
  public void setCommand(String commandstring)
  {
    mCommand = commandstring;    
  }
  
  public String getTenant()
  {
    return mTenant;
  }

  /**
   * Connections of different tenants are never shared.
   */
  public void setTenant(String tenant)
  {
    mTenant = tenant;
  }

  public String getClientLanguage()
  {
    return mClientLanguage;
  }

  public void setClientLanguage(String language)
  {
    mClientLanguage = language;
  }

  public String getClientLocale()
  {
    return mClientLocale;
  }

  public void setClientLocale(String locale)
  {
    mClientLocale = locale;
  }

  public int getMaxThreads()
  {
    return mMaxThreads;
  }

  public void setMaxThreads(int maxThreads)
  {
    mMaxThreads = maxThreads;
  }

  public String getDaemonOptions()
  {
    return mDaemonOptions;
  }
  
  public void setDaemonOptions(String options)
  {
    mDaemonOptions = options;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    // Standard 31-multiplier combination over the identity fields; int overflow simply wraps.
    final int prime = 31;
    int result = 1;
    result = prime * result
      + ((mUserName == null) ? 0 : mUserName.hashCode());
    result = prime * result + ((mBackend == null) ? 0 : mBackend.hashCode());
    result = prime * result + mPort;
    result = prime * result + mCompany;
    result = prime * result
      + ((mActivationType == null) ? 0 : mActivationType.hashCode());
    result = prime * result + ((mBSE == null) ? 0 : mBSE.hashCode());
    result = prime * result
      + ((mBshellName == null) ? 0 : mBshellName.hashCode());
    result = prime * result
      + ((mCommand == null) ? 0 : mCommand.hashCode());
    result = prime * result
      + ((mDaemonOptions == null) ? 0 : mDaemonOptions.hashCode());
    result = prime * result + ((mTenant == null) ? 0 : mTenant.hashCode());
    return result;
  }


  private static boolean same(String a, String b)
  {
    return (a == null) ? (b == null) : a.equals(b);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ConnectionSpecImpl other = (ConnectionSpecImpl) obj;
    // A null field only equals a null field. The BDE Manager company is never compared.
    // matchManagedConnections relies on this method to reuse pooled connections.
    if (!same(mUserName, other.mUserName))
      return false;
    if (!same(mPassword, other.mPassword))
      return false;
    if (!same(mBackend, other.mBackend))
      return false;
    if (mPort != other.mPort)
      return false;
    /* connection-point equality is not checked */
    if (!same(mActivationType, other.mActivationType))
      return false;
    if (!same(mBSE, other.mBSE))
      return false;
    if (!same(mBshellName, other.mBshellName))
      return false;
    if (!same(mCommand, other.mCommand))
      return false;
    if (mCompany != other.mCompany)
      return false;
    if (!same(mDaemonOptions, other.mDaemonOptions))
      return false;
    if (mTimerDelay != other.mTimerDelay)
      return false;
    if (mMaxReferences != other.mMaxReferences)
      return false;
    if (mMaxConnections != other.mMaxConnections)
      return false;
    if (!same(mTenant, other.mTenant))
      return false;
    return true;
  }  

  
  /**
   * Returns the ClientLocationHost, which is always empty.
   */
  public String getClientLocationHost()
  {
    return "";
  }
  
  /*
   * Returns the ClientLocationIP, which is always empty.
   */
  public String getClientLocationIP()
  {
    return "";
  }
  
  /*
   * Returns the connection method of this connectionspec, <br>
   * derived from the activation type.
   */
  public int getConnectionMethod()
  {
    // mActivationType must not be null. Names are matched case-insensitively, but the "EA:" prefix
    // is case-sensitive. An empty or unknown type falls back to 3, the same as "socketout".
    // ManagedConnectionFactoryImpl treats 5 as external activation, and 3 or 7 as a socket
    // session.
    if ((mActivationType.compareToIgnoreCase("rexec") == 0)
      || (mActivationType.compareToIgnoreCase("execbaan") == 0))
      return ConnectionConfig.REXEC;     
    else if (mActivationType.compareToIgnoreCase("baanlogin") == 0)
      return ConnectionConfig.BAANLOGIN;
    else if (mActivationType.compareToIgnoreCase("baanlogin_sso") == 0)
      return ConnectionConfig.BAANLOGIN_SSO;       
    else if (mActivationType.compareToIgnoreCase("socketout") == 0)
      return ConnectionConfig.SOCKETOUT;
    else if (mActivationType.compareToIgnoreCase("socket_sso") == 0
      || mActivationType.compareToIgnoreCase("socket_ticket") == 0)
      return ConnectionConfig.SOCKETOUT_SSO;      
    else if (mActivationType.compareToIgnoreCase("baanlogin_ssl") == 0)
      return ConnectionConfig.BAANLOGIN_SSL;
    else if (mActivationType.compareToIgnoreCase("socketin") == 0)
      return ConnectionConfig.SOCKETIN;
    else if (mActivationType.startsWith("EA:"))
      return ConnectionConfig.SOCKET_ACTIVATION;
    else
      return ConnectionConfig.SOCKETOUT;
  }
  
  /**
   * Sets the ConnectionPointsManager for this instance<br>
   * and resolves the connectionpoint when not yet resolved.
   */
  public void setConnectionPointsManager( ConnectionPointsManager manager)
    throws ResourceException
  {
    mConnectionPointsManager = manager;
    // Only unresolved specs, those created from a connection point name, are looked up. The
    // explicit and default constructors are never resolved.
    if (!mResolved)
      resolveConnectionPoint();
  }
  
  /**
   * Looks up the connectionpoint and fills the parameters from the values
   * of the Connectionpoint.
   * @throws ResourceException when connectionpoint cannot be resolved or <br>
   * when alias points to another alias.
   */
  private void resolveConnectionPoint() 
    throws ResourceException
  {
    LOG.info("resolveConnectionPoint: " + mConnectionPoint);
    // Only one level of aliasing is followed. An alias that points to another alias is rejected.
    ConnectionPoint connectionpoint = mConnectionPointsManager.getCP(mConnectionPoint);
    if (connectionpoint == null)
    {
      String message = "Connectionpoint: " + mConnectionPoint + " not defined";
      LOG.error(message);
      throw new ResourceException(message);
    }
    if (connectionpoint.isAlias())
    {
      String alias = mConnectionPoint;
      // From here on mConnectionPoint names the alias target. It keeps that name even if the
      // lookup below fails.
      mConnectionPoint = connectionpoint.getLinkTo();
      // The BDE Manager company comes from the alias itself, not from its target.
      mBdeManagerCompany = connectionpoint.getBdeManagerCompany(); 
      mBdeManagerCompanyFromAlias = true;
      connectionpoint = mConnectionPointsManager.getCP(mConnectionPoint);
      if (connectionpoint == null)
      {
        String message = "Alias from: '" + alias + "' To: '" + mConnectionPoint + "' not defined";
        LOG.error(message);
        throw new ResourceException(message);        
      }
      if (connectionpoint.isAlias())
      {
        String message = "Alias from: '" + alias + "' to another Alias: '" + mConnectionPoint + "' not allowed";
        LOG.error(message);
        throw new ResourceException(message);        
      }      
    }
    ConnectionPointActivation activation = connectionpoint.getActivation();
    // Host, port, timer delay and the limits are always overwritten with the connection point
    // values.
    mBackend = connectionpoint.getHostName();
    mPort = connectionpoint.getPort();
    mTimerDelay = connectionpoint.getTimerDelay();
    mMaxConnections = connectionpoint.getMaxConnections();
    mMaxReferences = connectionpoint.getMaxReferences();    
    if (activation != null)
    {
      mActivationType = activation.getActivationType();
      LOG.debug("Activation type:" + activation.getActivationType());
      mBSE = activation.getActivationBse();
      mBshellName = activation.getActivationBshell();
      mCommand = activation.getActivationEnvironment();
      mDaemonOptions = activation.getActivationDaemonOptions();
      // set company only when not yet set in the connectionspec
      if (mCompany == -1)
      {
        mCompany = activation.getActivationCompany(); 
        mCompanyFromActivation = true;
      }
      // set user and password only when Username is not set in the connectionspec
      if (mUserName == null || mUserName.length() == 0)
      {
        // User and password are replaced together so they stay a matching pair. A user given by
        // the caller keeps the caller's password.
        mUserName = activation.getActivationUser();
        mPassword = activation.getActivationPassword();
        mUserFromActivation = true;
      }
      LOG.debug("Company number:" + Integer.toString(mCompany) + " user:'" + mUserName + "'");
    }
    else { 
      // Without an activation the type is kept, but null becomes "" so getConnectionMethod does
      // not fail.
      if (mActivationType == null)
        mActivationType = ""; 
    }
    // Only reached after a successful lookup. On an exception the spec stays unresolved.
    mResolved = true;
  }
  
  /**
   * Overrides toString from Object.
   * @return String representation of Object holding connectionpointsproperties.
   */
  public String toString()
  {
    // The password is deliberately left out because this string is logged.
    String result = "";
    if (mConnectionPoint != null)
      result += "[ConnectionPoint]" + mConnectionPoint + " ";
    if (mBackend != null)
      result += "[Backend]" + mBackend + " ";
    if (mActivationType != null)
      result += "[Activation]" + mActivationType + " ";    
    result += "[Port]" + Integer.toString(mPort) + " ";    
    if (mBSE != null)
      result += "[BSE]" + mBSE + " ";    
    if (mUserName != null)
      result += "[User]" + mUserName + " ";
    return result;
  }
  
  /**
   * Returns the connection method, used to establish connections<br>
   * to a backend, as a string.
   */
  public String getConnectionMethodString()
  {
    // Inverse of getConnectionMethod. Method 7 is reported as "SOCKETOUT_SSO", while the
    // activation type is "socket_sso".
    switch (getConnectionMethod())
    {
      case ConnectionConfig.REXEC :
        return "REXEC";
      case ConnectionConfig.SOCKETOUT :
        return  "SOCKETOUT";
      case ConnectionConfig.SOCKETOUT_SSO :
        return  "SOCKETOUT_SSO";        
      case ConnectionConfig.SOCKETIN :
        return "SOCKETIN";
      case ConnectionConfig.BAANLOGIN :
        return "BAANLOGIN";
      case ConnectionConfig.BAANLOGIN_SSO :
        return "BAANLOGIN_SSO";                  
      case ConnectionConfig.SOCKET_ACTIVATION :
        return "EA";
      case ConnectionConfig.BAANLOGIN_SSL :
        return "BAANLOGIN_SSL";
    }
    return "none";
  }
}
