/*
 * Receives GET and POST IMS calls, checks their OAuth 1.0 Authorization header, and routes each
 * one by the last segment of its path. Both doGet and doPost go through handleRequest, which
 * validates first, then tries the local API list, then the backend list, and otherwise answers
 * 404. The Authenticator is read from a servlet context attribute on every request rather than
 * held by the servlet. The package-visible handleStatus helpers write an ApiStatus as a JSON body,
 * and LNRequestHandler reuses the CONTENT_TYPE constant.
 */
package com.branerix.erpln.rest.ims;

import com.branerix.erpln.utils.oauth10.Authenticator;
import com.branerix.erpln.utils.oauth10.AuthorizationStatus;
import com.branerix.erpln.utils.oauth10.BaseUriUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Entry point for IMS calls to Cloud C4WS. It verifies the request's OAuth token
 * and then sends them on:
 * <ol>
 * <li>IMS request is handled entirely by Cloud C4WS</li>
 * <li>IMS request is sent to an LN Web service</li>
 * </ol>
 * 
 */
public class IMSServlet extends HttpServlet 
{
    
    /**
     * Each constant includes the leading slash because it is compared with the output of
     * getApiName, which keeps the slash.
     */
    static final String PING = "/ping";
    // IMS requests that are sent to an LN Web Service.
    static final String VERSIONS = "/versions";
    static final String DISCOVERY = "/discovery";
    static final String MESSAGE = "/message";
    static final String MULTIPART_MESSAGE = "/multipartMessage";
    static final String PROTOCOL = "/protocol";
    
    // APIs that can be handled by Cloud C4WS
    private static final List<String> LOCAL_APIS = Arrays.asList(PING);
    
    // APIs that are sent to an LN Web Service
    private static final List<String> BACKEND_APIS = Arrays.asList(VERSIONS, DISCOVERY, MESSAGE, MULTIPART_MESSAGE, PROTOCOL);
    

    /**
     * The format argument is the raw path info, so a request with no path info is reported as
     * "null".
     */
    private static final String ERROR_UNKNOWN_SERVICE = "Unknown IMS request: \"%s\"";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private static Logger LOG = ESAPI.getLogger(IMSServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The guard avoids building the log string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "REST request: GET " + request.getRequestURI());
        }
        handleRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "REST request: POST " + request.getRequestURI());
        }
        handleRequest(request, response);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // Authorization is checked before routing, so an unauthenticated call to an unknown path
        // gets the authorization error, not 404.
        AuthorizationStatus authStatus = validateOAuth1(request);
        if(!authStatus.isOk()) {
            // The code carried by the failed AuthorizationStatus becomes the HTTP status through
            // the one-argument handleStatus.
            ApiStatus apiStatus = new ApiStatus(authStatus.getErrorCode(), authStatus.getErrorMessage());
            handleStatus(apiStatus, response);
            return;
        }
        
        // The local list is checked first; none of the names in LOCAL_APIS also appears in
        // BACKEND_APIS.
        if (canHandleLocally(request)) {
            handleLocally(request, response);
        } else if (canHandleInLN(request)) {
            handleInLN(request, response);
        } else {
            String message = String.format(ERROR_UNKNOWN_SERVICE, request.getPathInfo());
            LOG.warning(Logger.EVENT_UNSPECIFIED, message);
            ApiStatus status = new ApiStatus(HttpServletResponse.SC_NOT_FOUND, message);
            handleStatus(status, response);
        }
    }

    private AuthorizationStatus validateOAuth1(HttpServletRequest request) {
        AuthorizationStatus status = new AuthorizationStatus();
        String authHeader = request.getHeader(HTTP_HEADER_AUTHORIZATION);
        // Null when nothing registered this attribute, which leads to the error branch below.
        Authenticator authenticator = (Authenticator)getServletContext().getAttribute("com.branerix.erpln.util.oauth.Authenticator");

        // The header check comes first, so a request without an Authorization header is reported
        // as unauthorized even when the Authenticator is also missing.
        if (authHeader == null) {
            status.unauthorized("Missing '" + HTTP_HEADER_AUTHORIZATION + "' header");
        } else if (authenticator == null) {
            status.error("Missing Authenticator (No ConsumerKey/Secret defined?)");
        } else {
            String method = request.getMethod();
            String baseUri = BaseUriUtil.getBaseUri(request);
            String query = request.getQueryString();
            // The status returned by verify replaces the fresh one; the query string is null when
            // the URL has none.
            status = authenticator.verify(method, baseUri, query, authHeader);
        }
        return status;
    }
    
    private boolean canHandleLocally(HttpServletRequest request) {
        return LOCAL_APIS.contains(getApiName(request));
    }
    
    private boolean canHandleInLN(HttpServletRequest request) {
        return BACKEND_APIS.contains(getApiName(request));
    }
    
    private String getApiName(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if(pathInfo == null) {
            // An empty name matches neither list, so such requests end in the 404 branch.
            return "";
        }
        // Only the final segment counts, e.g. "/v1/acme/versions" gives "/versions" and "/" gives
        // "/"; servlet path info always starts with '/', so lastIndexOf never returns -1 here.
        return pathInfo.substring(pathInfo.lastIndexOf('/'));
    }
    
    private void handleLocally(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocalRequestHandler.getInstance().handleRequest(request, response);
    }
    
    private void handleInLN(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LNRequestHandler.getInstance().handleRequest(request, response);
    }
    
    static final String CONTENT_TYPE = "Content-Type";
    static final String CONTENT_TYPE_JSON_UTF8 = "application/json;charset=UTF-8";

    /**
     * Uses the ApiStatus's own code as the HTTP status.
     */
    static void handleStatus(ApiStatus apiStatus, HttpServletResponse response) throws IOException {
        handleStatus(apiStatus.getCode(), apiStatus, response);
    }
    
    static void handleStatus(int httpStatus, ApiStatus apiStatus, HttpServletResponse response)
            throws IOException {
        
        // The content type and its charset are set before getWriter is called, since the writer's
        // encoding is fixed when it is obtained.
        response.setContentType(CONTENT_TYPE_JSON_UTF8);
        response.setStatus(httpStatus);
        
        // Closing the writer flushes the JSON and commits the response.
        try (PrintWriter out = response.getWriter()) {
            out.write(apiStatus.toJSON());
        }
    }
}
