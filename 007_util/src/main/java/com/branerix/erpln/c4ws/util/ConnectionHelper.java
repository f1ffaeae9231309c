package com.branerix.erpln.c4ws.util;

import com.branerix.erpln.c4ws.util.oauth.Authenticator;
import com.branerix.erpln.c4ws.util.oauth.AuthorizationStatus;
import com.branerix.erpln.c4ws.util.oauth.BaseUriUtil;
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
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Builds one ConnectionSpecImpl per request from c4wsProperties.xml, the HTTP headers, the query
 * string and the SOAP Activation header.
 */
public class ConnectionHelper {

	// Activation types
	private static final String BAANLOGIN_SSL = "baanlogin_ssl";

	// Users
	private static final String CLOUD_SERVICE_USER = "svc_ln";
	private static final String IMS_TENANT_USER = "ion_integration";
	private static final String IMS_FARM_USER = "inforln";

	// Tenants
	private static final String TENANT_INFOR = "infor";

	// HTTP headers
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String HTTP_HEADER_TENANT = "X-Infor-TenantId";
	private static final String URL_QUERY_TENANT = "tenant=";
	/**
	 * Length of "tenant=" (7), used to cut the prefix off a query parameter.
	 */
	private static final int URL_QUERY_TENANT_LENGTH = URL_QUERY_TENANT.length();
	private static final String HTTP_HEADER_IDENTITY2 = "X-Infor-Identity2";
	private static final String HTTP_HEADER_DOMAIN_USERNAME = "domainUsername";
	private static final String HTTP_HEADER_CLIENT_LANGUAGE = "inforCurrentLanguage";
	private static final String HTTP_HEADER_CLIENT_LOCALE = "inforCurrentLocale";
	private static final String HTTP_HEADER_COMPANY = "X-Infor-LNcompany";
	// Request types
	private static final String BASIC_AUTHENTICATION = "Basic";
	private static final String SOAP_HEADER_ACTIVATION = "Activation";
	private static final String PARAMETER_USERNAME = "username";
	private static final String PARAMETER_PASSWORD = "password";
	private static final String PARAMETER_COMPANY = "company";
	// URL encoding
	private static final String UTF8 = "UTF-8";
	// Logger
	private final static Logger LOG = ESAPI.getLogger(ConnectionHelper.class);

	/**
	 * The request context; Identifies the type of request for which a connection
	 * is consumed.
	 */
	public enum Context {
		/** A SOAP request */
		SOAP,
		/** A HTTP REST request */
		REST,
		/** A IMS Farm admin request */
		IMS_FARM,
		/** A IMS Tenant admin request */
		IMS_TENANT
	}

	/**
	 * ResourceException thrown from {@link ConnectionHelper#getConnectionSpec()} when
	 * the OAuth 1.0a validation fails.
	 * <p>
	 * The details of the validation result can be accessed by means of the included
	 * {@link AuthorizationStatus} object. 
	 */
	public static class OAuthValidationException extends ResourceException {
		private static final long serialVersionUID = 1L;
		private AuthorizationStatus status;

		public OAuthValidationException(AuthorizationStatus status) {
			super(status.getErrorMessage());
			this.status = status;
		}

		/**
		 * Returns the authorization status object describing the details of the
		 * OAuth 1.0a validation.
		 * @return the status
		 */
		public AuthorizationStatus getStatus() {
			return status;
		}
	}

	/**
	 * Creates a new SOAP method context connection.
	 * @param connectionPoint The servlet name
	 * @param request The current HTTP request
	 * @param soapMessage The SOAP message
	 * @return the connection
	 * @throws ResourceException
	 */
	public static Connection getSOAPConnection(String connectionPoint, HttpServletRequest request, Message soapMessage) throws ResourceException {
		// Null properties make buildConnectionSpec fetch them through ServletUtils.
		ConnectionHelper connectionHelper = new ConnectionHelper(Context.SOAP, connectionPoint, null, request, soapMessage, null);
		ConnectionFactoryImpl connectionFactory = getConnectionFactory();
		return connectionFactory.getConnection(connectionHelper.getConnectionSpec());
	}

	/**
	 * Creates a new REST method context connection.
	 * @param connectionPoint The servlet name
	 * @param request The current HTTP request
	 * @return the connection
	 * @throws ResourceException
	 */
	public static Connection getRESTConnection(String connectionPoint, HttpServletRequest request) throws ResourceException {
		ConnectionHelper connectionHelper = new ConnectionHelper(Context.REST, connectionPoint, null, request, null, null);
		ConnectionFactoryImpl connectionFactory = getConnectionFactory();
		return connectionFactory.getConnection(connectionHelper.getConnectionSpec());
	}

	/**
	 * Creates a new IMS Farm admin context connection.
	 * @param request The current HTTP request
	 * @return the connection
	 * @throws ResourceException
	 */
	public static Connection getIMSFarmConnection(HttpServletRequest request) throws ResourceException {
		ConnectionHelper connectionHelper = new ConnectionHelper(Context.IMS_FARM, null, null, request, null, null);
		ConnectionFactoryImpl connectionFactory = getConnectionFactory();
		return connectionFactory.getConnection(connectionHelper.getConnectionSpec());
	}

	/**
	 * Creates a new IMS Tenant admin context connection.
	 * @param request The current HTTP request
	 * @param tenant The IMS tenant
	 * @param company The IMS company
	 * @return the connection
	 * @throws ResourceException
	 */
	public static Connection getIMSTenantConnection(HttpServletRequest request, String tenant, int company) throws ResourceException {
		// The only path that sets a non-zero IMS company.
		ConnectionHelper connectionHelper = new ConnectionHelper(Context.IMS_TENANT, null, null, request, null, tenant, company);
		ConnectionFactoryImpl connectionFactory = getConnectionFactory();
		return connectionFactory.getConnection(connectionHelper.getConnectionSpec());
	}

	private static ConnectionFactoryImpl getConnectionFactory() throws ResourceException {
		ServletContext servletContext = ServletUtils.getServletContext();
		// The attribute must be in the servlet context before any connection is requested. Its
		// absence is reported as ResourceException.
		final String ATTRIBUTE_NAME = "com.branerix.erpln.soap.connectionFactory";
		ConnectionFactoryImpl cf = (ConnectionFactoryImpl) servletContext.getAttribute(ATTRIBUTE_NAME);
		if (cf == null) {
			throw new ResourceException("No ConnectionFactory object in servlet context");
		}
		return cf;
	}

	private static Authenticator getOAuth1Authenticator() throws ResourceException {
		ServletContext servletContext = ServletUtils.getServletContext();
		final String ATTRIBUTE_NAME = "com.branerix.erpln.util.oauth.Authenticator";
		Authenticator auth1Authenticator = (Authenticator) servletContext.getAttribute(ATTRIBUTE_NAME);
		if (auth1Authenticator == null) {
			throw new ResourceException("No Authenticator object in servlet context");
		}
		return auth1Authenticator;
	}

	// Constructor with no IMS company specified
	public ConnectionHelper(Context context, String connectionPoint, C4WSProperties c4wsProperties, HttpServletRequest request, Message soapMessage, String imsTenant) {
		this(context, connectionPoint, c4wsProperties, request, soapMessage, imsTenant, 0);
	}

	// Constructor with IMS company
	private ConnectionHelper(Context context, String connectionPoint, C4WSProperties c4wsProperties, HttpServletRequest request, Message soapMessage, String imsTenant, int imsCompany) {
		this.context = context;
		this.connectionPoint = connectionPoint;
		this.c4wsProperties = c4wsProperties;
		this.httpRequest = request;
		this.soapMessage = soapMessage;
		this.imsTenant = imsTenant;
		this.imsCompany = imsCompany;
		try {
			buildConnectionSpec();
		} catch (Exception ex) {
			LOG.fatal(Logger.EVENT_FAILURE, "Unexpected error", ex);
			errorMessage = "Unexpected error: " + ex.getMessage();
		}
	}

	public ConnectionSpecImpl getConnectionSpec() throws ResourceException {
		// OAuth failure is checked before errorMessage, which holds the same text, so callers can
		// catch OAuthValidationException and read the status details.
		if (oauthStatus != null && !oauthStatus.isOk()) {
			throw new OAuthValidationException(oauthStatus);
		} else if (errorMessage != null) {
			throw new ResourceException(errorMessage);
		}
		return connectionSpec;
	}

	private Context context;
	private C4WSProperties c4wsProperties;
	private String connectionPoint;
	private HttpServletRequest httpRequest;
	private Message soapMessage;
	private String imsTenant;
	private int imsCompany;
	private ConnectionSpecImpl connectionSpec;
	private String errorMessage;
	private boolean cloudMode;
	private boolean useBaanloginSsl;
	private HashMap<String, String> activationParameters;
	private AuthorizationStatus oauthStatus;

	private void buildConnectionSpec() {

		// Each early return leaves errorMessage set and skips all later steps.
		if (c4wsProperties == null) {
			c4wsProperties = ServletUtils.getC4WSProperties();
			if (c4wsProperties == null) {
				errorMessage = "Unable to open c4wsProperties.xml";
				return;
			}
		}

		cloudMode = c4wsProperties.isCloudEnabled();

		try {
			// IMS contexts always use the IMS spec, whatever the cloud mode. connectionPoint is
			// only used for non-cloud SOAP and REST.
			if (context == Context.IMS_FARM || context == Context.IMS_TENANT) {
				connectionSpec = c4wsProperties.getIMSConnectionSpec();
			} else if (cloudMode) {
				connectionSpec = c4wsProperties.getCloudConnectionSpec();
			} else {
				connectionSpec = c4wsProperties.getConnectionSpec(connectionPoint);
			}
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			return;
		}

		useBaanloginSsl = BAANLOGIN_SSL.equals(connectionSpec.getActivationType());

		if (useBaanloginSsl) {
			try {
				Authenticator auth1Authenticator = getOAuth1Authenticator();
				validateOAuth(auth1Authenticator);
				// validateOAuth always sets oauthStatus, so it is not null here.
				if (!oauthStatus.isOk()) {
					errorMessage = oauthStatus.getErrorMessage();
					return;
				}
			} catch (ResourceException ex) {
				errorMessage = "OAuth 1.0a validation failed: " + ex.getMessage();
				return;
			}
		}

		// Read the following info from the SOAP header, if available:
		// - User and password
		// - Company
		if (soapMessage != null) {
			HeaderList headers = soapMessage.getHeaders();
			if (headers != null) {
				for (Header header : headers) {
					if (SOAP_HEADER_ACTIVATION.equals(header.getLocalPart())) {
						// A later Activation header replaces the map from an earlier one. A
						// repeated parameter name keeps its last value.
						activationParameters = new HashMap<String, String>();
						XMLStreamReader parser = null;
						try {
							parser = header.readHeader();
							int event = parser.nextTag();
							while ((event = parser.nextTag()) == XMLStreamConstants.START_ELEMENT) {
								String name = parser.getLocalName();
								// getElementText throws on a nested child element. The exception
								// stops reading, and the parameters collected so far are kept.
								String value = parser.getElementText();
								activationParameters.put(name, value);
								if (LOG.isDebugEnabled()) {
									LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found parameter '%s' in SOAP 'Activation' header", name));
								}
							}
						} catch (Exception ex) {
							LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading SOAP header", ex);
						} finally {
							if (parser != null) {
								try {
									parser.close();
								} catch (Exception ex) {
									LOG.debug(Logger.EVENT_FAILURE, "(Ignoring) Error when closing XMLStreamReader", ex);
								}
							}
						}
					}
				}
			}
		}

		// Credentials from c4wsProperties.xml survive only for connection points that allow
		// anonymous access without baanlogin_ssl. Otherwise they must come from the request. For
		// IMS contexts resetCredentials keeps the configured user and clears only the password.
		if (useBaanloginSsl || !c4wsProperties.isAnonymousAllowed(connectionPoint)) {
			resetCredentials();
		}
		applyCredentials();
		// An empty user after applyCredentials is the single rejection rule. IMS without
		// baanlogin_ssl, and blank debug overrides, end up here too.
		if (connectionSpec.getUser().isEmpty()) {
			errorMessage = "Anonymous requests are not allowed";
			return;
		}

		// Company, tenant and client settings are applied only once a user is established.
		applyCompany();
		applyTenant();
		applyClientSettings();
	}

	// Applies the credentials for the current context. For IMS requests a fixed
	// user is used with BaanLogin-SSL in cloud mode. For SOAP and REST requests
	// using BaanLogin-SSL the user is taken from the identity HTTP headers;
	// otherwise the username and password are read from the "Authorization"
	// header (Basic authentication) and, for SOAP requests, from the
	// "Activation" SOAP header. An empty user is reported by the caller.
	private void applyCredentials() {
		switch (context) {
		case IMS_FARM:
			// IMS with baanlogin_ssl outside cloud mode keeps the user configured in the XML file.
			if (useBaanloginSsl && cloudMode) {
				connectionSpec.setUser(IMS_FARM_USER);
				// For debugging, use a system property to override the default user setting
				final String DEBUG_PROPERTY = "debug.ims.farmuser";
				try {
					// The override applies even when empty, which then causes rejection as
					// anonymous.
					String farmUser = System.getProperty(DEBUG_PROPERTY);
					if (farmUser != null) {
						connectionSpec.setUser(farmUser);
						if (LOG.isDebugEnabled()) {
							LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS Farm user as '%s'", farmUser));
						}
					}
				} catch (Exception ex) {
					LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
				}
			} else if (!useBaanloginSsl) {
				connectionSpec.setUser("");
				LOG.error(Logger.EVENT_FAILURE, "IMS environment fails to use " + BAANLOGIN_SSL + " protocol");
			}
			break;
		case IMS_TENANT:
			if (useBaanloginSsl && cloudMode) {
				connectionSpec.setUser(IMS_TENANT_USER);
				// For debugging, use a system property to override the default user setting
				final String DEBUG_PROPERTY = "debug.ims.tenantuser";
				try {
					String tenantUser = System.getProperty(DEBUG_PROPERTY);
					if (tenantUser != null) {
						connectionSpec.setUser(tenantUser);
						if (LOG.isDebugEnabled()) {
							LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS Tenant user as '%s'", tenantUser));
						}
					}
				} catch (Exception ex) {
					LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
				}
			} else if (!useBaanloginSsl) {
				connectionSpec.setUser("");
				LOG.error(Logger.EVENT_FAILURE, "IMS environment fails to use " + BAANLOGIN_SSL + " protocol");
			}
			break;
		case SOAP:
			if (useBaanloginSsl) {
				String user = getSslUser();
				connectionSpec.setUser(user);
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("User for BaanLogin-SSL is '%s'", user));
				}
			} else {
				// Attempt to read the user and password from the SOAP message
				useBasicAuthCredentials();
				// Runs after Basic authentication, so Activation header credentials win when both
				// are present. Both keys must exist, but empty values are accepted and lead to
				// rejection as anonymous.
				useSoapHeaderCredentials();
			}
			break;
		case REST:
			if (useBaanloginSsl) {
				String user = getSslUser();
				connectionSpec.setUser(user);
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("User for BaanLogin-SSL is '%s'", user));
				}
			} else {
				// Attempt to read the username and password from the HTTP request
				useBasicAuthCredentials();
			}
		}
	}

	private String getSslUser() {
		// Falls back to svc_ln when neither the header nor any alias is present.
		String result = getHttpHeader(HTTP_HEADER_IDENTITY2, true);
		if (result == null) {
			result = CLOUD_SERVICE_USER;
		}

		if (cloudMode) {
			return result;
		}

		if (c4wsProperties.isUseUpn(connectionPoint)) {
			return result;
		}

		// Strip the domain part from a "domain\\user" value
		String domainUser = getHttpHeader(HTTP_HEADER_DOMAIN_USERNAME, true);
		if (domainUser == null) {
			domainUser = result;
		} else {
			int p = domainUser.indexOf('\\');
			if (p > 0) {
				domainUser = domainUser.substring(p + 1);
			}
		}

		return domainUser;
	}

	private void useBasicAuthCredentials() {

		String header = getHttpHeader(HTTP_HEADER_AUTHORIZATION, false);

		if (header != null) {

			// Requires exactly one space between scheme and value, otherwise the token count is
			// not 2. The scheme is matched case-insensitively.
			String[] tokens = header.split(" ");
			if (tokens.length == 2 && tokens[0].equalsIgnoreCase(BASIC_AUTHENTICATION)) {
				// Base64 encoded credentials
				String credentials = new String(Base64.decodeBase64(tokens[1]));
				// Limit 2 keeps colons in the password: "user:pa:ss" gives user "user" and
				// password "pa:ss". Both parts must be non-empty, or the header is ignored.
				tokens = credentials.split(":", 2);
				if (tokens.length == 2) {
					String userName = tokens[0];
					String password = tokens[1];
					if (!userName.isEmpty() && !password.isEmpty()) {
						connectionSpec.setUser(userName);
						connectionSpec.setPassword(password);
						if (LOG.isInfoEnabled()) {
							LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found Basic Authentication (user = '%s')", userName));
						}
					}
				}
			}
		}
	}

	private void useSoapHeaderCredentials() {
		if (activationParameters != null && activationParameters.containsKey(PARAMETER_USERNAME) && activationParameters.containsKey(PARAMETER_PASSWORD)) {
			String userName = activationParameters.get(PARAMETER_USERNAME);
			String password = activationParameters.get(PARAMETER_PASSWORD);
			connectionSpec.setUser(userName);
			connectionSpec.setPassword(password);
			if (LOG.isDebugEnabled()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using credentials from SOAP header (user = '%s')", userName));
			}
		}
	}

	private String getHttpHeader(String headerName, boolean tryAlias) {

		String result = httpRequest.getHeader(headerName);

		if (LOG.isDebugEnabled()) {
			if (result == null) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("HTTP header '%s' was not found", headerName));
			} else {
				LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found HTTP header '%s'", headerName));
			}
		}

		// Fall back to the configured aliases of the header
		if (tryAlias && result == null) {
			// Aliases are tried only when the primary header is absent, and the first alias
			// present wins. Authorization is always read without aliases.
			for (String alias : c4wsProperties.getHeaderAliases(headerName)) {
				result = httpRequest.getHeader(alias);
				if (result != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Found HTTP header '%s'", alias));
					}
					break;
				}
			}
		}

		return result;
	}

	private void applyCompany() {
		switch (context) {
		case IMS_FARM:
		case IMS_TENANT:
			// The public constructor always passes 0, so IMS Farm connections get company 0.
			connectionSpec.setCompany(imsCompany);
			break;
		case SOAP:
			if (activationParameters != null && activationParameters.containsKey(PARAMETER_COMPANY)) {
				String sCompany = activationParameters.get(PARAMETER_COMPANY);
				try {
					// A non-numeric value is logged and ignored, leaving the configured company in
					// place.
					int company = Integer.parseInt(sCompany);
					connectionSpec.setCompany(company);
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using company '%s' from SOAP header", sCompany));
					}
				} catch (Exception ex) {
					LOG.error(Logger.EVENT_FAILURE, String.format("Invalid company '%s' found in SOAP header", sCompany));
				}
			}
			break;
		case REST:
			String sCompany = getHttpHeader(HTTP_HEADER_COMPANY, true);
			if (sCompany != null) {
				try {
					int company = Integer.parseInt(sCompany);
					connectionSpec.setCompany(company);
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using company '%s' from HTTP header", sCompany));
					}
				} catch (Exception ex) {
					LOG.error(Logger.EVENT_FAILURE, String.format("Invalid company '%s' found in HTTP header", sCompany));
				}
			}
		}
	}

	private void applyTenant() {

		switch (context) {
		case IMS_TENANT:
			// The IMS Tenant passed to the constructor is explicitly set on the
			// connection spec
			if (imsTenant != null) {
				connectionSpec.setTenant(imsTenant);
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using IMS tenant '%s'", imsTenant));
				}
			}
			// For debugging, use a system property to override the default tenant setting
			final String DEBUG_PROPERTY = "debug.ims.tenant";
			try {
				String debugTenant = System.getProperty(DEBUG_PROPERTY);
				if (debugTenant != null) {
					connectionSpec.setTenant(debugTenant);
					if (LOG.isDebugEnabled()) {
						LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Overriding IMS tenant as '%s'", debugTenant));
					}
				}
			} catch (Exception ex) {
				LOG.warning(Logger.EVENT_FAILURE, "(Ignoring) Error when reading system property", ex);
			}
			break;
		case SOAP:
		case REST:
			// Tenant is explicitly set based on the HTTP header or URL query
			// parameter.
			String tenant = getHttpHeader(HTTP_HEADER_TENANT, true);
			if (tenant != null) {
				connectionSpec.setTenant(tenant);
				if (LOG.isDebugEnabled()) {
					LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using tenant '%s' from HTTP header", tenant));
				}
			} else {
				// The query fallback is used only outside cloud mode.
				if (!c4wsProperties.isCloudEnabled()) {
					for (String parameter : getQueryParameters()) {
						// Case-sensitive prefix match, and the first matching parameter wins.
						// "tenant=" alone gives an empty tenant.
						if (parameter.startsWith(URL_QUERY_TENANT)) {
							tenant = parameter.substring(URL_QUERY_TENANT_LENGTH);
							// Decoded only when a '%' is present: "a%20b" becomes "a b", but "a+b"
							// stays literal.
							if (tenant.contains("%")) {
								try {
									tenant = URLDecoder.decode(tenant, UTF8);
								} catch (UnsupportedEncodingException ex) {
									// Do nothing
								}
							}
							connectionSpec.setTenant(tenant);
							if (LOG.isDebugEnabled()) {
								LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using tenant '%s' from URL query", tenant));
							}
							break;
						}
					}
				}
			}
		}

		// Ignore pseudo tenant "infor"
		if (TENANT_INFOR.equalsIgnoreCase(connectionSpec.getTenant())) {
			connectionSpec.setTenant("");
			if (LOG.isDebugEnabled()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, "Ignoring pseudo-tenant 'infor'");
			}
		}
	}

	private void applyClientSettings() {
		String clientLanguage = getHttpHeader(HTTP_HEADER_CLIENT_LANGUAGE, true);
		String clientLocale = getHttpHeader(HTTP_HEADER_CLIENT_LOCALE, true);

		if (clientLanguage != null) {
			connectionSpec.setClientLanguage(clientLanguage);
			if (LOG.isDebugEnabled()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using client language '%s'", clientLanguage));
			}
		}
		if (clientLocale != null) {
			connectionSpec.setClientLocale(clientLocale);
			if (LOG.isDebugEnabled()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Using client locale '%s'", clientLocale));
			}
		}
	}

	// Resets the connection spec credentials (user and password). This method is typically
	// called prior to reading the credentials from the HTTP request or SOAP message. The
	// reason for the reset is that the settings loaded from the XML file needs to be
	// changed or possibly even cleared.
	private void resetCredentials() {
		if (context != Context.IMS_FARM && context != Context.IMS_TENANT) {
			connectionSpec.setUser("");
		}
		connectionSpec.setPassword("");
	}

	private void validateOAuth(Authenticator auth1Authenticator) {

		String oauthString = getHttpHeader(HTTP_HEADER_AUTHORIZATION, false);
		if (oauthString == null) {
			oauthStatus = new AuthorizationStatus().unauthorized("Missing Authorization header for OAuth 1.0a");
		} else {
			String baseUri = BaseUriUtil.getBaseUri(httpRequest);
			String query = httpRequest.getQueryString();
			// Verification is done on the raw, undecoded query string.
			oauthStatus = auth1Authenticator.verify(httpRequest.getMethod(), baseUri, query, oauthString);
		}
	}

	private List<String> getQueryParameters() {
		String queryString = httpRequest.getQueryString();
		if (queryString != null) {
			// Split on '&' only; parameter names are not decoded.
			String[] parameters = queryString.split("&");
			return Arrays.asList(parameters);
		}
		return Collections.emptyList();
	}

}
