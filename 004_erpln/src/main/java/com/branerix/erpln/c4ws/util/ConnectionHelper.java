/*
 * Builds the connection spec for one incoming SOAP, REST, LNREST or IMS request, then asks the
 * shared servlet-context connection factory for a connection with it. The constructor runs every
 * step at once. It picks a base spec from the C4WS properties and, for the BAANLOGIN_SSL
 * activation type, validates the OAuth 1.0a Authorization header. It reads SOAP Activation header
 * parameters, clears configured credentials when required, and then applies the user, company,
 * tenant and client language from headers, the SOAP header or the query string. Any failure is
 * stored rather than thrown, and getConnectionSpec turns it into a typed ResourceException.
 */
package com.branerix.erpln.c4ws.util;

import com.branerix.erpln.utils.oauth10.Authenticator;
import com.branerix.erpln.utils.oauth10.AuthorizationStatus;
import com.branerix.erpln.utils.oauth10.BaseUriUtil;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.soap.servlet.ServletUtils;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.HeaderList;
import com.sun.xml.ws.api.message.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.codec.binary.Base64;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class ConnectionHelper 
{
    /**
     * Selects which credential, company and tenant rules apply. IMS_FARM and IMS_TENANT take fixed
     * service users and a company passed in by the caller instead of request data.
     */
    public enum Context {SOAP, REST, LNREST, IMS_FARM, IMS_TENANT};
    
    /**
     * Thrown by getConnectionSpec when OAuth validation set a non-OK status. The status is kept so
     * callers can build a response from it.
     */
    public static class OAuthValidationException extends ResourceException
    {
        private static final long serialVersionUID = 1L;
        private AuthorizationStatus status;
        
		public OAuthValidationException(AuthorizationStatus status) {
			super(status.getErrorMessage());
			this.status = status;
		}
		
		public AuthorizationStatus getStatus() {
			return status;
		}
    }
    
    /**
     * Thrown by getConnectionSpec when the resolved user is empty, that is, when an anonymous
     * request is refused.
     */
    public static class BasicAuthenticationException extends ResourceException
    {
        private static final long serialVersionUID = 1L;

        public BasicAuthenticationException(String message) {
			super(message);
		}

		public BasicAuthenticationException(String message, Throwable cause) {
			super(message, cause);
		}    	
    }
    
    private static final String BAANLOGIN_SSL = "baanlogin_ssl";

    private static final String CLOUD_SERVICE_USER = "svc_ln";
    private static final String IMS_TENANT_USER = "ion_integration";
    private static final String IMS_FARM_USER = "inforln";    

    private static final String TENANT_INFOR = "infor";
    
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private static final String HTTP_HEADER_TENANT = "X-Infor-TenantId";
    
    private static final String URL_QUERY_TENANT = "tenant=";
    /**
     * Length of the "tenant=" prefix, used to cut the value out of a query parameter: "tenant=T1"
     * gives "T1".
     */
    private static final int URL_QUERY_TENANT_LENGTH = URL_QUERY_TENANT.length();
    
    private static final String HTTP_HEADER_IDENTITY2 = "X-Infor-Identity2";
    private static final String HTTP_HEADER_DOMAIN_USERNAME = "domainUsername";

    private static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HTTP_HEADER_CLIENT_LANGUAGE = "inforCurrentLanguage";
    private static final String HTTP_HEADER_CLIENT_LOCALE = "inforCurrentLocale";
    private static final String HTTP_HEADER_COMPANY = "X-Infor-LNcompany";
    
    private static final String BASIC_AUTHENTICATION = "Basic";
    private static final String OAUTH1_AUTHETICATION = "OAuth";
    
    private static final String SOAP_HEADER_ACTIVATION = "Activation";
    private static final String PARAMETER_USERNAME = "username";
    private static final String PARAMETER_PASSWORD = "password";
    private static final String PARAMETER_COMPANY = "company";
    
    private static final String UTF8 = "UTF-8";
    
    private static final Logger LOG = ESAPI.getLogger(ConnectionHelper.class);
    
    /**
     * Java evaluates getConnectionFactory() before the argument helper.getConnectionSpec(), so a
     * missing factory is reported ahead of any stored spec error. The same order holds in the
     * other factory methods.
     */
    public static Connection getSOAPConnection(String connectionPoint, HttpServletRequest request, Message soapMessage) 
            throws ResourceException
    {
        ConnectionHelper helper = new ConnectionHelper(Context.SOAP, connectionPoint, null, request, soapMessage, null);
        return getConnectionFactory().getConnection(helper.getConnectionSpec());
    }
    
    public static Connection getRESTConnection(String connectionPoint, HttpServletRequest request) throws ResourceException
    {
        ConnectionHelper helper = new ConnectionHelper(Context.REST, connectionPoint, null, request, null, null);
        return getConnectionFactory().getConnection(helper.getConnectionSpec());
    }
    
    public static Connection getIMSFarmConnection(HttpServletRequest request) throws ResourceException
    {
    	ConnectionHelper helper = new ConnectionHelper(Context.IMS_FARM, null, null, request, null, null);
    	return getConnectionFactory().getConnection(helper.getConnectionSpec());    
    }
    
    /**
     * The tenant and company given here go onto the spec by way of applyTenant and applyCompany,
     * not from request headers.
     */
    public static Connection getIMSTenantConnection(HttpServletRequest request, String tenant, int company) throws ResourceException
    {
    	ConnectionHelper helper = new ConnectionHelper(Context.IMS_TENANT, null, null, request, null, tenant, company);
    	return getConnectionFactory().getConnection(helper.getConnectionSpec());    	    	
    }    

    public static Connection getLNRestConnection(String connectionPoint, HttpServletRequest request) throws ResourceException
    {
        ConnectionHelper helper = new ConnectionHelper(Context.LNREST, connectionPoint, null, request, null, null);
        return getConnectionFactory().getConnection(helper.getConnectionSpec());
    }
    
    /**
     * The factory must have been placed in the servlet context under this attribute name
     * beforehand. Without it, every connection request fails with a ResourceException.
     */
    private static ConnectionFactoryImpl getConnectionFactory() throws ResourceException
    {
		ConnectionFactoryImpl factory = (ConnectionFactoryImpl)ServletUtils.getServletContext().
		        getAttribute("com.branerix.erpln.soap.connectionFactory");
        if ( factory == null )
            throw new ResourceException("No ConnectionFactory object in servlet context");
		return factory;        
    }
    
    /**
     * Needed only when the spec's activation type is BAANLOGIN_SSL. A missing attribute becomes an
     * "OAuth 1.0a validation failed" error message.
     */
    private static Authenticator getOAuth1Authenticator() throws ResourceException
    {
        Authenticator authenticator = (Authenticator)ServletUtils.getServletContext().
                getAttribute("com.branerix.erpln.util.oauth.Authenticator");
        if ( authenticator == null )
            throw new ResourceException("No Authenticator object in servlet context");
        return authenticator;        
    }    
    
    /**
     * Set once in the constructor and read by each apply step to choose its branch.
     */
    private Context context;
    private C4WSProperties c4wsProperties;
    
    private String connectionPoint;
    private HttpServletRequest httpRequest;
    private Message soapMessage;
    
    private String imsTenant;
    private int imsCompany;
    
    /**
     * The spec selected from the properties and then changed in place by the apply steps. It is
     * returned only when no error was recorded.
     */
    private ConnectionSpecImpl connectionSpec;
    /**
     * Non-null means the build failed; the first failing step sets it and returns early.
     */
    private String errorMessage;
    private boolean cloudMode;
    private boolean useBaanloginSsl;
    
    /**
     * Child elements of the SOAP Activation header, by local name, such as username, password and
     * company. It stays null when no such header exists, and a later Activation header replaces an
     * earlier one's map.
     */
    private HashMap<String, String> activationParameters;
    /**
     * Null unless OAuth was checked or an OAuth header was refused. getConnectionSpec checks it
     * before every other error.
     */
    private AuthorizationStatus oauthStatus;
    /**
     * Marks the empty-user case so getConnectionSpec throws BasicAuthenticationException instead
     * of a plain ResourceException.
     */
    private boolean basicAuthenticationError = false;
    
    /**
     * Public form used by the static factory methods. imsCompany defaults to 0, which applyCompany
     * sets on the spec for the IMS contexts.
     */
    public ConnectionHelper(Context context,
            String connectionPoint,
            C4WSProperties c4wsProperties, 
            HttpServletRequest httpRequest,
            Message soapMessage,
            String imsTenant) {
    	this(context, connectionPoint, c4wsProperties, httpRequest, soapMessage, imsTenant, 0);    	
    }
    
    private ConnectionHelper(Context context, 
            String connectionPoint, 
            C4WSProperties c4wsProperties, 
            HttpServletRequest request, 
            Message soapMessage,
            String imsTenant,
            int imsCompany) 
    {
        this.context = context;
        this.connectionPoint = connectionPoint;
        this.c4wsProperties = c4wsProperties;
        this.httpRequest = request;
        this.soapMessage = soapMessage;
        this.imsTenant = imsTenant;
        this.imsCompany = imsCompany;
        // Any exception escaping the build, including unchecked ones, is logged and stored as
        // "Unexpected error: ...". The constructor therefore never throws, and the caller only
        // learns of it through getConnectionSpec.
        try {
			buildConnectionSpec();
		} catch (Exception ex) {
			LOG.fatal(Logger.EVENT_FAILURE, "Unexpected error", ex);
			errorMessage = "Unexpected error: " + ex.getMessage();
		}
    }
    
	/**
	 * Errors are checked in a fixed order: OAuth status, then the anonymous-user error, then any
	 * other message. For example, a REST request with an OAuth header on a non-SSL point sets
	 * oauthStatus to bad request and may also leave the user empty, yet OAuthValidationException
	 * is what the caller sees.
	 */
	public ConnectionSpecImpl getConnectionSpec() throws ResourceException
    {
    	if ((oauthStatus != null) && !oauthStatus.isOk()) {
    		throw new OAuthValidationException(oauthStatus);
    	}
    	if (basicAuthenticationError) {
    		throw new BasicAuthenticationException(errorMessage); 
    	}
    	if (errorMessage != null) {
    		throw new ResourceException(errorMessage);	
    	} else {
    		return connectionSpec;
    	}
    }
    
    /**
     * Runs the build in order: base spec, OAuth check, SOAP header parsing, credential reset,
     * credentials, empty-user check, company, tenant, client settings. Credentials need the parsed
     * SOAP parameters, and the company and tenant steps run only after a user is known.
     */
    private void buildConnectionSpec()
    {
        // Properties passed in are used as given; otherwise they are fetched from the servlet
        // utilities, and a null result stops the build.
        if ( c4wsProperties == null )
        {
            c4wsProperties = ServletUtils.getC4WSProperties();
            if ( c4wsProperties == null )
            {
                errorMessage = "Unable to open c4wsProperties.xml";
                return;
            }
        }
        // Cached once here. getSslUser and applyCredentials use it, while applyTenant asks the
        // properties again.
        cloudMode = c4wsProperties.isCloudEnabled();

        try
        {
            // The IMS contexts always use the IMS spec, even in cloud mode. Cloud mode ignores the
            // connection point.
            if ((context == Context.IMS_FARM) || (context == Context.IMS_TENANT)) {
            	connectionSpec = c4wsProperties.getIMSConnectionSpec();
            } else if ( cloudMode )
            {
                connectionSpec = c4wsProperties.getConnectionSpec();
            }
            else if ( connectionPoint == null && context == Context.LNREST )
            {
                // With no connection point, an LNREST request whose Authorization header starts
                // with "OAuth" (case-sensitive) asks the properties for the SSL variant of the
                // LNREST spec.
                String authorization = httpRequest.getHeader(HTTP_HEADER_AUTHORIZATION);
                boolean requireSSL = (authorization != null && authorization.startsWith(OAUTH1_AUTHETICATION));
                connectionSpec = c4wsProperties.getLNRestConnectionSpec(requireSSL);
            }
            else
            {
                connectionSpec = c4wsProperties.getConnectionSpec(connectionPoint);
            }
        }
        catch ( Exception ex )
        {
            errorMessage = ex.getMessage();
            return;
        }
        
        // The activation type of the chosen spec, not the request, decides whether OAuth 1.0a and
        // the SSL user rules apply.
        useBaanloginSsl = BAANLOGIN_SSL.equals(connectionSpec.getActivationType());       
        if ( useBaanloginSsl )
        {
            try
            {
                // validateOAuth always sets oauthStatus, so the isOk check below cannot see null.
                // A failed check both sets errorMessage and leaves the status, so
                // getConnectionSpec throws OAuthValidationException.
                Authenticator authenticator = getOAuth1Authenticator();
                validateOAuth(authenticator);
                if (!oauthStatus.isOk())
                {
                    errorMessage = oauthStatus.getErrorMessage();
                    return;
                }
            }
            catch ( ResourceException ex )
            {
                errorMessage = "OAuth 1.0a validation failed: " + ex.getMessage();
                return;
            }
        }

        // Only getSOAPConnection passes a message, so the other contexts skip this block and keep
        // activationParameters null.
        if (soapMessage != null) {
            HeaderList soapHeaders = soapMessage.getHeaders();
            if (soapHeaders != null) {
                for (Header header:soapHeaders) {
                    if (SOAP_HEADER_ACTIVATION.equals(header.getLocalPart())) {
                        activationParameters = new HashMap<String, String>();
                        XMLStreamReader reader = null;
                        try {
                            reader = header.readHeader();                            
                            // The first nextTag moves onto the Activation element itself. Each
                            // later nextTag lands on the next child, because getElementText leaves
                            // the reader on that child's end tag. The loop stops at the Activation
                            // end tag.
                            reader.nextTag();
                            while (reader.nextTag() == XMLEvent.START_ELEMENT) {
                                String name = reader.getLocalName();
                                String value = reader.getElementText();
                                activationParameters.put(name, value);
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found parameter '%s' in SOAP 'Activation' header", name));
                                }
                            }
                        } catch (Exception ex) {
                            // will ignore error...
                            LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading SOAP header", ex);
                        } finally {
                            if (reader != null) { 
                                try {
                                    reader.close();
                                } catch (Exception ex) {
                                    LOG.debug(Logger.EVENT_FAILURE, "(Ignoring) Error when closing XMLStreamReader", ex);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // When this condition holds, the spec must not keep the user and password from the
        // properties, so only credentials from the request can fill it. If anonymous access is
        // allowed and no SSL is used, configured credentials stay unless the request overrides
        // them.
        if ( useBaanloginSsl || ! c4wsProperties.isAnonymousAllowed(connectionPoint) )
        {
            // Security: make sure that credentials in c4wsProperties will not be used!
            resetCredentials();
        }
        
        // Perform context dependent configuration...
        applyCredentials();
        
        // An empty user at this point means neither the configuration nor the request supplied
        // one. This is the only path that sets basicAuthenticationError.
        if ( connectionSpec.getUser().isEmpty() )
        {
            basicAuthenticationError = true;
            errorMessage = "Anonymous requests are not allowed";                
            return;
        }
        
        // These three steps only add settings and record no error. A bad company value is logged
        // and left unchanged.
        applyCompany();
        applyTenant();
        applyClientSettings();
    }
    
    /**
     * Fills in the user, and for Basic or SOAP credentials the password, after any reset. The IMS
     * contexts get a fixed service user only with SSL in cloud mode. Without SSL they get an empty
     * user, which the empty-user check then refuses. With SSL but not in cloud mode, the user from
     * the IMS spec stays, since resetCredentials leaves the IMS user alone.
     */
    private void applyCredentials()
    {
        switch (context)
        {
        // A set debug.ims.tenantuser system property replaces the fixed user. Read errors, such as
        // a denied property access, are logged and the fixed user is kept.
        case IMS_TENANT:        	
        	if (useBaanloginSsl && cloudMode) {
        		connectionSpec.setUser(IMS_TENANT_USER);
        		try {
                	String debugUser = System.getProperty("debug.ims.tenantuser");
                	if ( debugUser != null )
                	{
                    	connectionSpec.setUser(debugUser);
                    	if ( LOG.isDebugEnabled() ) {
                    		LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS Tenant user as '%s'", debugUser));
                    	}
                	}                			        	        		
            	} catch (Exception ex) {
                	LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
            	}
        	} else if (!useBaanloginSsl) {
        		connectionSpec.setUser("");
        		LOG.error(Logger.EVENT_FAILURE, "IMS environment fails to use baanlogin_ssl protocol");
        	}
        	break;
        case IMS_FARM:        	
        	if (useBaanloginSsl && cloudMode) {
				connectionSpec.setUser(IMS_FARM_USER);
            	try {
                	String debugUser = System.getProperty("debug.ims.farmuser");
                	if ( debugUser != null )
                	{
                    	connectionSpec.setUser(debugUser);
                    	if ( LOG.isDebugEnabled() ) {
                    		LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS Farm user as '%s'", debugUser));
                    	}
                	}                			        	        		
            	} catch (Exception ex) {
                	LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
            	}
        	} else if (!useBaanloginSsl) {
        		connectionSpec.setUser("");
        		LOG.error(Logger.EVENT_FAILURE, "IMS environment fails to use baanlogin_ssl protocol");
        	}
        	break;
        // Without SSL, SOAP header credentials run after Basic auth, so a SOAP username and
        // password pair wins when both are present.
        case SOAP:
            if ( useBaanloginSsl )
            {
                String username = getSslUser();
                connectionSpec.setUser(username);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("User for BaanLogin-SSL is '%s'", username));
                }
            }
            else
            {
                useBasicAuthCredentials();
                useSoapHeaderCredentials();     // Overrides HTTP Basic Authentication
            }
            break;
        case REST:
        case LNREST:
            if ( useBaanloginSsl )
            {
                String username = getSslUser();
                connectionSpec.setUser(username);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("User for BaanLogin-SSL is '%s'", username));
                }
            }
            else
            {
                // An OAuth header here is refused with a bad-request status instead of falling
                // back to Basic auth, since OAuth is accepted only on SSL connection points.
                String authorization = httpRequest.getHeader(HTTP_HEADER_AUTHORIZATION);
                boolean oauth1 = (authorization != null && authorization.startsWith(OAUTH1_AUTHETICATION));
                
                if ( oauth1 )
                {
                    // OAuth1 is only accepted together with baanlogin_ssl
                    this.oauthStatus = new AuthorizationStatus().
                            badRequest(String.format("No OAuth1 supported for this connection point: %s", 
                                    connectionSpec.getConnectionPoint()));
                }
                else
                {
                    useBasicAuthCredentials();
                }
            }
            break;
        }
    }
    
    /**
     * Resolves the SSL user from the identity header or its aliases, with CLOUD_SERVICE_USER when
     * both are missing. Cloud mode, or a connection point set to use UPN, takes that identity
     * directly. Otherwise the domainUsername header, when present, wins with its domain prefix
     * stripped; when absent, the identity value is used.
     */
    private String getSslUser()
    {
        String username;
        String identity2 = getHttpHeader(HTTP_HEADER_IDENTITY2, true);
        if (identity2 == null)
            identity2 = CLOUD_SERVICE_USER;

        if (cloudMode) {
            username = identity2;
        } else if (c4wsProperties.isUseUpn(connectionPoint)) {
            username = identity2;
        } else {
            String domainUser = getHttpHeader(HTTP_HEADER_DOMAIN_USERNAME, true);
            if (domainUser == null) {
                domainUser = identity2;
            } else {
                int separatorIndex = domainUser.indexOf('\\');
                if (separatorIndex > 0) {
                    domainUser = domainUser.substring(separatorIndex + 1);
                }
            }
            username = domainUser;
        }
        return username;
    }
    
    /**
     * Sets the user and password only for a well-formed "Basic <base64>" header whose decoded user
     * and password are both non-empty. Any other header leaves the spec unchanged, which may lead
     * to the anonymous error.
     */
    private void useBasicAuthCredentials()
    {
        String authHeader = getHttpHeader(HTTP_HEADER_AUTHORIZATION, false);
        if ( authHeader != null )
        {
            // The split is on single spaces, so "Basic  x" with two spaces gives three parts and
            // is ignored. The scheme name is compared without regard to case.
            String[] authParts = authHeader.split(" ");  // Basic <base64>
            if ( authParts.length == 2 && authParts[0].equalsIgnoreCase(BASIC_AUTHENTICATION) )
            {
                String credentials = new String(Base64.decodeBase64(authParts[1]));
                // The limit of 2 keeps colons inside the password: "user:pa:ss" gives user "user"
                // and password "pa:ss". Text with no colon gives one part and is ignored.
                String[] credParts = credentials.split(":", 2);
                if ( credParts.length == 2)
                {
                    String user = credParts[0];
                    String password = credParts[1];
                    if ( !user.isEmpty() && !password.isEmpty() )
                    {
                        connectionSpec.setUser(user);
                        connectionSpec.setPassword(password);
                        if ( LOG.isInfoEnabled() ) {
                            LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found Basic Authentication (user = '%s')", user));
                        }
                    }
                }
            }            
        }
    }
    
    /**
     * Both username and password keys must be present; either value may be empty. An empty
     * username is later refused by the empty-user check in buildConnectionSpec.
     */
    private void useSoapHeaderCredentials()
    {
        if ( activationParameters != null &&
                activationParameters.containsKey(PARAMETER_USERNAME) &&
                activationParameters.containsKey(PARAMETER_PASSWORD) )
        {
            String userName = activationParameters.get(PARAMETER_USERNAME);            
            String password = activationParameters.get(PARAMETER_PASSWORD);
            
            connectionSpec.setUser(userName);
            connectionSpec.setPassword(password);
            if ( LOG.isDebugEnabled() ) {
                LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using credentials from SOAP header (user = '%s')", userName));
            }
        }
    }
    
    /**
     * Reads one header. When tryAlias is set and the header is missing, the configured aliases are
     * tried in list order and the first one present wins. Returns null when none is found.
     */
    private String getHttpHeader(String headerName, boolean tryAlias)
    {
        String result = httpRequest.getHeader(headerName);
        if ( LOG.isDebugEnabled() ) {
            if ( result == null ) {
                LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("HTTP header '%s' was not found", headerName));
            } else {
                LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found HTTP header '%s'", headerName));
            }
        }
        
        if ( tryAlias && result == null )
        {
            for ( String alias: c4wsProperties.getHeaderAliases(headerName))
            {
                result = httpRequest.getHeader(alias);
                if ( result != null )
                {
                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found HTTP header '%s'", alias));
                    }
                    break;
                }
            }
        }
        
        return result;        
    }
    
    /**
     * Company for the IMS contexts comes from the caller, for SOAP from the Activation header, and
     * for REST and LNREST from the company header or its aliases. A value that fails
     * Integer.parseInt is logged and the spec's company is left as it was.
     */
    private void applyCompany()
    {
        switch (context)
        {
        case IMS_TENANT:
        case IMS_FARM:
        	connectionSpec.setCompany(imsCompany);
        	break;
        case SOAP:
            if ( activationParameters != null && activationParameters.containsKey(PARAMETER_COMPANY) )
            {
                String company = activationParameters.get(PARAMETER_COMPANY);
                try
                {
                    connectionSpec.setCompany(Integer.parseInt(company));
                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using company '%s' from SOAP header", company));
                    }
                }
                catch ( Exception ex )
                {
                    LOG.error(Logger.EVENT_FAILURE, String.format("Invalid company '%s' found in SOAP header", company));
                }
            }
            break;
        case REST:
        case LNREST:
            String company = getHttpHeader(HTTP_HEADER_COMPANY, true);
            if ( company != null )
            {
                try
                {
                    connectionSpec.setCompany(Integer.parseInt(company));
                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using company '%s' from HTTP header", company));
                    }
                }
                catch ( Exception ex )
                {
                    LOG.error(Logger.EVENT_FAILURE, String.format("Invalid company '%s' found in HTTP header", company));
                }
            }
            break;
        }
    }
    
    /**
     * Sets the tenant by context. IMS_TENANT uses the caller's tenant, then any debug.ims.tenant
     * property. SOAP and REST use the tenant header, with the query string as a fallback outside
     * cloud mode. LNREST uses only the header. Each branch leaves the spec's tenant as it was when
     * nothing is found.
     */
    private void applyTenant()
    {
        String tenant = null;
        
        switch (context)
        {
        case IMS_TENANT:
        	if (imsTenant != null) {
        		connectionSpec.setTenant(imsTenant);
        		if (LOG.isDebugEnabled()) {
        			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using IMS tenant '%s'", imsTenant));
        		}
        	}
            // The break inside the try and the one in the catch both end the IMS_TENANT case, so
            // control never falls through into the SOAP/REST branch.
            try {
            	String debugTenant = System.getProperty("debug.ims.tenant");
            	if (debugTenant != null) {
            		connectionSpec.setTenant(debugTenant);
            		if (LOG.isDebugEnabled()) {
            			LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS tenant as '%s'", debugTenant));
            		}
            	}
            	break;
        	} catch (Exception ex) {
        		LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
        		break;
        	}
        case SOAP:
        case REST:
            // The header takes precedence over the query string. The query fallback runs only when
            // the header and all its aliases are missing.
            tenant = getHttpHeader(HTTP_HEADER_TENANT, true);
            if ( tenant != null )
            {
                connectionSpec.setTenant(tenant);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using tenant '%s' from HTTP header", tenant));
                }
            }
            else if ( ! c4wsProperties.isCloudEnabled() )
            {
                // In this case tenant might come in URL query instead of a (missing) header.
                // Obviously, this is insecure and only suitable for on-premise mode.
                List<String> parameters = getQueryParameters();
                for ( String parameter: parameters )
                {
                    if ( parameter.startsWith(URL_QUERY_TENANT) )
                    {
                        // Only the first parameter that starts with "tenant=" is used. For
                        // "a=1&tenant=T%201&tenant=X" the value "T%201" is taken.
                        tenant = parameter.substring(URL_QUERY_TENANT_LENGTH);
                        // Values are URL-decoded only when they contain '%', so "T%201" becomes "T
                        // 1". A '+' in a value without '%' stays a plus sign.
                        if ( tenant.contains("%") )
                        {
                            try { tenant = URLDecoder.decode(tenant, UTF8); }
                            catch (UnsupportedEncodingException ex) {}
                        }
                        connectionSpec.setTenant(tenant);
                        if ( LOG.isDebugEnabled() ) {
                            LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using tenant '%s' from URL query", tenant));
                        }
                        break;
                    }
                }
            }
            break;
        case LNREST:
            tenant = getHttpHeader(HTTP_HEADER_TENANT, true);
            if ( tenant != null )
            {
                connectionSpec.setTenant(tenant);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using tenant '%s' from HTTP header", tenant));
                }
            }
            break;
        }
        
        // Runs for every context, including a tenant from the IMS debug property. Any casing of
        // "infor" is cleared to an empty tenant.
        if (TENANT_INFOR.equalsIgnoreCase(connectionSpec.getTenant()))
        {   
            connectionSpec.setTenant("");   // No real tenant!
            if ( LOG.isDebugEnabled() ) {
                LOG.debug(Logger.EVENT_UNSPECIFIED, "Ignoring pseudo-tenant 'infor'");
            }
        }
    }
    
    /**
     * LNREST takes the standard Accept-Language header without aliases. The other contexts read
     * separate language and locale headers, each with alias lookup, and set each one only if
     * present.
     */
    private void applyClientSettings()
    {
        if ( context == Context.LNREST )
        {
            // The Accept-Language header sets both the client language and locale
            String language = getHttpHeader(HTTP_HEADER_ACCEPT_LANGUAGE, false);
            if ( language != null )
            {
                // The whole header value is stored unparsed, so "en-US,en;q=0.9" becomes both the
                // language and the locale as written.
                connectionSpec.setClientLanguage(language);
                connectionSpec.setClientLocale(language);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using client language and locale '%s'", language));
                }
            }
        }
        else
        {
            // Infor-specific headers for the client language and locale
            String language = getHttpHeader(HTTP_HEADER_CLIENT_LANGUAGE, true);
            String locale = getHttpHeader(HTTP_HEADER_CLIENT_LOCALE, true);
            if ( language != null ) {
                connectionSpec.setClientLanguage(language);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using client language '%s'", language));
                }
            }
            if ( locale != null ) {
                connectionSpec.setClientLocale(locale);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using client locale '%s'", locale));
                }
            }
        }
    }
    
    /**
     * The IMS contexts keep their spec user because applyCredentials decides it there; every
     * context loses the configured password.
     */
    private void resetCredentials()
    {
        if ((context != Context.IMS_FARM) && (context != Context.IMS_TENANT)) {
            connectionSpec.setUser("");
        }
        connectionSpec.setPassword("");
    }
    
    /**
     * A missing Authorization header gives an unauthorized status without calling the
     * authenticator. Otherwise the request method, base URI, raw query string and header are
     * passed to verify, and its status is stored.
     */
    private void validateOAuth(Authenticator authenticator)
    {
        String oauthHeader = getHttpHeader(HTTP_HEADER_AUTHORIZATION, false);
        if ( oauthHeader == null )
        {
            oauthStatus = new AuthorizationStatus().unauthorized("Missing Authorization header for OAuth 1.0a");
        }
        else
        {
            String baseUri = BaseUriUtil.getBaseUri(httpRequest);
            String query = httpRequest.getQueryString();
            oauthStatus = authenticator.verify(httpRequest.getMethod(), baseUri, query, oauthHeader);
        }
    }
    
    /**
     * Splits the raw query string on '&' without decoding. It returns an empty list for no query,
     * and a list holding one empty string when the query string is empty.
     */
    private List<String> getQueryParameters()
    {
        String queryString = httpRequest.getQueryString();
        if ( queryString != null )
        {
            String[] parameters = queryString.split("&");
            return Arrays.asList(parameters);
        }
        else
        {
            return Collections.<String>emptyList();
        }
    }
    
}
