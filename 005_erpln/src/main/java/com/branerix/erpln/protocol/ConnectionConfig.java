package com.branerix.erpln.protocol;

/**
 * Connection method codes returned by getConnectionMethod, 1 to 8; the SSO and SSL variants are separate
 * codes rather than a flag on another method.
 */
public interface ConnectionConfig {
    
    public final static int REXEC           = 1;
    public final static int BAANLOGIN       = 2;
    public final static int SOCKETOUT       = 3;
    public final static int SOCKETIN        = 4;
    public final static int SOCKET_ACTIVATION   = 5;
    public final static int BAANLOGIN_SSO       = 6;
    public final static int SOCKETOUT_SSO       = 7;
    public final static int BAANLOGIN_SSL       = 8;
    
    public int getConnectionMethod();
    
    public String getConnectionMethodString();
    
    public String getBackend();
    
    public String getUser();
    
    public String getPassword();
    
    public String getBSE();
    
    public String getBshellName();
    
    public String getCommand();
    
    public String getDaemonOptions();
    
    public int getPort();
    
    /**
     * DsConnector sends this value as attribute 343 when it initialises the protocol.
     */
    public int getCompany();
    
    public String getClientLocationIP();
    
    public String getClientLocationHost();
    
}
