/*
 * Forwards backend IMS calls to one LN environment through a JCA connection and a DLL call.
 * handleRequest splits the path into version, tenant and API name, builds an HttpXmlRequest from
 * the mapped base URI and service, the HTTP method and version, lower-cased headers and, for POST
 * only, the body. It then opens a connection for the tenant, runs an HttpXmlDispatchCall, closes
 * the connection and copies the returned status, headers and body onto the servlet response. A
 * single lazily created instance caches the DocumentBuilder, the connection spec and the
 * connection factory for every request. Bad paths become 400 responses and connection or DLL
 * failures become 500 responses.
 */
package com.branerix.erpln.rest.ims;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.soap.servlet.ServletUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Handler for IMS requests that are sent to an LN Web Service.
 * 
 */
public class LNRequestHandler {

    /**
     * Result of matching the path info against URI_PATTERN; when okay is false, version, tenant
     * and apiName stay null.
     */
    private static class URIComponents {
        
        /**
         * Examples: "/versions" gives only api "/versions"; "/v1/versions" gives version "v1";
         * "/v1/acme/versions" gives tenant "acme"; "/acme/versions" gives tenant "acme" with no
         * version. Segments allow only word characters, and more than three segments fail to
         * match.
         */
        private static final Pattern URI_PATTERN = Pattern.compile("(/(?<version>v\\d+))?(/(?<tenant>\\w+))?(?<api>/\\w+)");
        private static final String HTTP_HEADER_TENANTID = "X-TenantId";
        private String version;
        private String tenant;
        private String apiName;
        private boolean okay;
        
        public static URIComponents parse(HttpServletRequest request) {
            URIComponents result = new URIComponents();
            /*
            URI format:
                /version?/tenant?/api
                
            examples: 
                    /versions   (no version and no tenant specified)
                    /v1/versions   (version)
                    /v1/tenant/versions (version and tenant)
                    
            Order of precedence (tenant):
                URI element
                HTTP header "X-TenantId"
            */
                 
            String pathInfo = request.getPathInfo();
            // A null path info becomes "" and fails the match, because the api group is required.
            Matcher matcher = URI_PATTERN.matcher(pathInfo != null ? pathInfo : "");
            if(matcher.matches()) {
                result.version = matcher.group("version");
                String tenantFromURI = matcher.group("tenant");
                // A tenant in the URI wins over the X-TenantId header.
                if(tenantFromURI != null) {
                    result.tenant = tenantFromURI;
                } else {
                    result.tenant = getTenantHeaderValue(request);
                }
                result.apiName = matcher.group("api");
                result.okay = true;
                
                /*
                If tenant is "INFOR" then don't use any tenant
                */
                if("infor".equalsIgnoreCase(result.tenant)) {
                    // A tenant named infor in any case, from the URI or the header, is replaced by
                    // an empty tenant.
                    result.tenant = "";
                }
                
            } else {
                LOG.error(Logger.EVENT_FAILURE, "Request URI is not in expected format");
            }
            return result;
        }
        
        public String getVersion() {
            return version;
        }
        
        public String getTenant() {
            return tenant;
        }
        
        public String getApiName() {
            return apiName;
        }
        
        public boolean isOk() {
            return okay;
        }
        
        private static String getTenantHeaderValue(HttpServletRequest request) {
            String value = request.getHeader(HTTP_HEADER_TENANTID);
            // A missing header gives an empty tenant, not null.
            return value != null ? value : "";
        }
    }
    
    private static final String HTTP_XML_REQUEST_VERSION = "1.0";
    private static Logger LOG = ESAPI.getLogger(LNRequestHandler.class);
    /**
     * User set on every connection spec unless the debug.ims.user system property overrides it.
     */
    private static final String SERVICE_USER = "ion_integration";
    
    /**
     * Created once by the synchronized getInstance and shared by all requests.
     */
    private static LNRequestHandler instance;
    
    /**
     * Shared by every BaanDLLCall that this instance creates.
     */
    private DocumentBuilder docBuilder;
    
    private String lnEnvironmentName;
    private ConnectionSpecImpl connectionSpec;
    private ConnectionFactoryImpl connectionFactory;

    private LNRequestHandler(String environment) {

        if (LOG.isDebugEnabled()) {
            String str = "Instantiating LNRequestHandler for environment \"%s\"";
            LOG.debug(Logger.EVENT_UNSPECIFIED, String.format(str, environment));
        }

        lnEnvironmentName = environment;

        // DocumentBuilder handed to the DLL calls
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            LOG.error(Logger.EVENT_FAILURE, "failed to create DocumentBuilder", e);
        }
    }

    /**
     * Factory method for LNRequestHandler. Currently the handler
     * supports one LN environment.
     * 
     * @return an instance of LNRequestHandler
     */
    public static synchronized LNRequestHandler getInstance() {
        // The environment ID is read only on first use; later property changes do not affect the
        // existing instance.
        if (instance == null) {
            String environment = ServletUtils.getC4WSProperties().getCloudEnvironmentID();
            instance = new LNRequestHandler(environment);
        }
        return instance;
    }

    /**
     * Sends an IMS request to LN and then creates the
     * response for the IMS caller.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

    	URIComponents components = URIComponents.parse(request);
        HttpXmlResponse xmlResponse = null;
        
        if(!components.isOk()) {
            // The path info is echoed into the 400 message.
            xmlResponse = HttpXmlResponse.createBadRequest(String.format("Request (%s) not in expected format", request.getPathInfo()));
        } else {
        
            HttpXmlRequest xmlRequest = createHttpXmlRequest(request, components);
            
            Connection connection = null;
            try {
                connection = getConnection(components.getTenant());
                // A new DLL call wraps each request's connection, while the DocumentBuilder is
                // shared.
                HttpXmlDispatchCall call = new HttpXmlDispatchCall(createBaanDLLCall(connection));
                xmlResponse = call.doCall(xmlRequest);
                
            } catch (ResourceException ex) {
                LOG.error(Logger.EVENT_FAILURE, "Failed to create DLL call");
                xmlResponse = HttpXmlResponse.createInternalServerError(ex.getMessage());
            } catch (BaanDLLCallException ex) {
                LOG.error(Logger.EVENT_FAILURE, "Failed to execute DLL call");
                xmlResponse = HttpXmlResponse.createInternalServerError(ex.getMessage());
            } finally {
                // The connection is closed in finally; a close failure is only logged, so the
                // response already built is still sent.
                if(connection != null) {
                    try {
                        connection.close();
                    } catch (ResourceException e) {
                        LOG.warning(Logger.EVENT_UNSPECIFIED, e.getMessage());
                    }
                }
            }
        }
        // Each branch above assigns xmlResponse unless an unchecked exception escapes first.
        processResponse(xmlResponse, response);
    }

    private HttpXmlRequest createHttpXmlRequest(HttpServletRequest request, URIComponents components)
            throws IOException {

        C4WSProperties c4wsProperties = ServletUtils.getC4WSProperties();
        
        String apiName = components.getApiName();
        String version = components.getVersion();
        
        // The base URI and service are looked up by API name and version, and the version is null
        // when the path has none.
        String baseUri = c4wsProperties.getIMSBaseUri(apiName, version);
        String service = c4wsProperties.getIMSService(apiName, version);
        
        String method = request.getMethod();
        String httpVersion = request.getProtocol();
        httpVersion = httpVersion.substring(httpVersion.indexOf('/') + 1); // "HTTP/1.1" -> "1.1"
        Map<String, String> headers = getAllHeaders(request);
        
        String body = null;
        // Only POST reads the body; other methods send a null body.
        if (method.equals("POST")) {
            body = getBodyData(request);
        }
        
        HttpXmlRequest xmlRequest = new HttpXmlRequest(HTTP_XML_REQUEST_VERSION, method,
                baseUri + request.getPathInfo(), httpVersion, service, headers, body);
        return xmlRequest;
    }

    private Map<String, String> getAllHeaders(HttpServletRequest request) {

        Map<String, String> headers = new HashMap<String, String>();
        Enumeration<String> names = request.getHeaderNames();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = request.getHeader(name);
                // Names are lower-cased, so names differing only in case collapse to the last one
                // read, and getHeader keeps only the first value of a repeated header.
                headers.put(name.toLowerCase(), value);
            }
        }
        return headers;
    }

    private String getBodyData(HttpServletRequest request) throws IOException {

        StringWriter writer = new StringWriter();
        if (request.getReader() != null) {
            // The whole body is read into memory as a string.
            IOUtils.copy(request.getReader(), writer);
        }
        return writer.toString();
    }

    private BaanDLLCall createBaanDLLCall(Connection connection) {

        return new BaanDLLCall(connection, docBuilder);
    }

    private void processResponse(HttpXmlResponse xmlResponse, HttpServletResponse httpResponse)
            throws IOException {

        // The status is set before the headers and the body are written.
        httpResponse.setStatus(xmlResponse.getStatusCode());
        
        Map<String, String> headers = xmlResponse.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Matched case-insensitively because backend header names may come in any case.
            if (name.equalsIgnoreCase(IMSServlet.CONTENT_TYPE)) {
                // Content type is set through its own method
                httpResponse.setContentType(value);
            } else {
                httpResponse.addHeader(name, value);
            }
        }

        // Copy the body response when it exists.
        if (xmlResponse.hasBody()) {
            // Without a body only the status and headers are sent.
            String body = xmlResponse.getBody();
            // Write the body as UTF-8
            httpResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // The UTF-8 encoding is set just above because it must precede getWriter to take
            // effect.
            try (PrintWriter out = httpResponse.getWriter()) {
                IOUtils.copy(new StringReader(body), out);
            }
        }
    }

    /*****************************************************
     * Connection methods
     *****************************************************/

    private synchronized Connection getConnection(String tenantId) throws ResourceException {

        // Synchronized because one shared connection spec is changed per call; without the lock,
        // concurrent requests for different tenants could open a connection with another request's
        // tenant.
        return getConnectionFactory().getConnection(getConnectionSpec(tenantId));
    }

    private ConnectionSpec getConnectionSpec(String tenantId) {

        // The spec is built once from the environment configuration and then reused.
        if (connectionSpec == null) {

            C4WSProperties c4wsProperties = ServletUtils.getC4WSProperties();
            connectionSpec = c4wsProperties.getEnvironmentForID(lnEnvironmentName)
                    .createConnectionSpec();
        }
        // User and tenant are reset on every call because the spec object is reused.
        connectionSpec.setUser(SERVICE_USER);
        connectionSpec.setTenant(tenantId);

        // JVM options for debugging override user and tenant
        String debugUser = System.getProperty("debug.ims.user");
        if (debugUser != null) {
            connectionSpec.setUser(debugUser);
        }
        String debugTenant = System.getProperty("debug.ims.tenant");
        if (debugTenant != null) {
            // Applies the same infor-means-no-tenant rule as URI parsing.
            if (debugTenant.equalsIgnoreCase("INFOR")) {
                connectionSpec.setTenant("");
            } else {
                connectionSpec.setTenant(debugTenant);
            }
        }

        return connectionSpec;
    }

    private ConnectionFactoryImpl getConnectionFactory() {

        // The factory comes from a servlet context attribute and is cached once it has been found.
        if (connectionFactory == null) {
            this.connectionFactory = (ConnectionFactoryImpl) ServletUtils.getServletContext()
                    .getAttribute("com.branerix.erpln.soap.connectionFactory");
        }
        return connectionFactory;
    }
}
