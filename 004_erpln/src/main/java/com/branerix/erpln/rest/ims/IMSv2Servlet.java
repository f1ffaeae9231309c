/*
 * Routes the REST calls listed in the class comment: GET /ping and /protocol, and POST
 * /v2/discovery and /v2/multipartMessage. RequestComponents parses the path info and the
 * X-TenantId header, and doGet and doPost use that result to choose a handler or answer 400. Ping
 * opens a farm connection and closes it again, then writes a fixed JSON body. Protocol and
 * discovery wrap the incoming request in an HttpXmlRequest, send it through HttpXmlDispatchCall,
 * and copy the returned status, headers and body onto the servlet response. Multipart messages are
 * parsed by MultipartRequest and run through executeBODV2, and the protocol, discovery and
 * multipart handlers close their connection in a finally block.
 */
package com.branerix.erpln.rest.ims;

import com.branerix.erpln.c4ws.util.ConnectionHelper;
import com.branerix.erpln.jca.BODResponse;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.rest.ims.multipart.MultipartRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.HTTPUtilities;
import org.owasp.esapi.Logger;
import org.owasp.esapi.Validator;

public class IMSv2Servlet extends HttpServlet {

    /*
     * Supported operations:
     *   - POST /v2/discovery
     *   - POST /v2/multipartMessage
     *   - GET /ping
     *   - GET /protocol
     */
    private static final String OPERATION_DISCOVERY = "/discovery";
    private static final String OPERATION_MULTIPART_MESSAGE = "/multipartMessage";

    private static final String OPERATION_PING = "/ping";
    private static final String OPERATION_PROTOCOL = "/protocol";

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Used as the content type for the ping body, the JSON error bodies and the multipart BOD
     * responses.
     */
    static final String CONTENT_TYPE_JSON_UTF8 = "application/json;charset=UTF-8";

    private static final String PING_RESPONSE = "{\"status\":\"OK\",\"code\":200}";

    /**
     * These three values fill the HttpXmlRequest. The base URI is prefixed to the raw path info,
     * so "/v2/discovery" is sent as "/es_server/management/v2/ionims/service/v2/discovery".
     */
    private static final String HTTP_XML_REQUEST_VERSION = "1.0";
    private static final String HTTP_XML_BASE_URI = "/es_server/management/v2/ionims/service";
    private static final String HTTP_XML_SERVICE = "ION_IMS_V2";

    /**
     * Holds the parsed parts of one request. okay stays false when the path does not match the
     * pattern, and company stays -1 when no usable company segment is present.
     */
    public static class RequestComponents {
        /**
         * Each segment before the operation is optional. "/100/v2/discovery" gives company "100",
         * version "v2" and operation "/discovery", while "/ping" gives only operation "/ping".
         * Because of backtracking, "/v2" alone matches with a null version and operation "/v2".
         */
        private static final Pattern URI_PATTERN = Pattern.compile("(/(?<company>\\d+))?(/(?<version>v\\d+))?(?<operation>/\\w+)");
        private static final String HTTP_HEADER_TENANTID = "X-TenantId";

        private String operation;
        private String tenant;
        private String version;
        private boolean okay;
        /**
         * -1 means the URI had no company segment, or its digits did not fit in an int.
         */
        private int company = -1;

        private RequestComponents() {
        }

        public static RequestComponents create(HttpServletRequest request) {
            RequestComponents result = new RequestComponents();

            result.tenant = request.getHeader(HTTP_HEADER_TENANTID);
            // A missing header and the value "infor" in any letter case both become the empty
            // tenant string, so callers never receive null.
            if (result.tenant == null || "infor".equalsIgnoreCase(result.tenant)) {
                result.tenant = "";
            }

            String pathInfo = request.getPathInfo();
            // A null path info is matched as an empty string, which fails the pattern and leaves
            // okay false.
            Matcher matcher = URI_PATTERN.matcher(pathInfo != null ? pathInfo : "");
            if (matcher.matches()) {
                result.version = matcher.group("version");
                result.operation = matcher.group("operation");
                result.okay = true;

                String companyString = matcher.group("company");
                if (companyString != null) {
                    try {
                        // Matched digits can still overflow an int, for example "99999999999".
                        // That case throws and leaves company at -1.
                        result.company = Integer.parseInt(companyString);
                    } catch (NumberFormatException e) {
                        // Ignore invalid company number; the company stays unset.
                    }
                }
            } else {
                LOG.error(Logger.EVENT_FAILURE, "Request URI is not in expected format");
            }

            return result;
        }

        public String getOperation() {
            return operation;
        }

        public String getTenant() {
            return tenant;
        }

        public String getVersion() {
            return version;
        }

        public boolean isOk() {
            return okay;
        }

        public int getCompany() {
            return company;
        }

        /**
         * A null version counts as supported. doPost has already rejected null versions by this
         * point, so there only the exact string "v2" passes.
         */
        public boolean isSupportedVersion() {
            return version == null || version.equals("v2");
        }
    }

    private static final Logger LOG = ESAPI.getLogger(IMSv2Servlet.class);

    private static final Validator VALIDATOR = ESAPI.validator();
    private static final HTTPUtilities HTTP_UTILS = ESAPI.httpUtilities();

    private static final long serialVersionUID = 1L;

    /**
     * GET accepts only unversioned paths, so "/v2/ping" answers 400. A company segment such as
     * "/5/ping" is accepted but not used.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "REST request: GET " + request.getRequestURI());
        }

        RequestComponents components = RequestComponents.create(request);
        if (!components.isOk()) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unknown GET request '%s'", request.getRequestURI()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (components.getVersion() != null) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unsupported GET request '%s'", request.getRequestURI()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (OPERATION_PING.equals(components.getOperation())) {
            handlePing(request, response);
        } else if (OPERATION_PROTOCOL.equals(components.getOperation())) {
            handleProtocol(request, response);
        } else {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unknown GET request '/%s'", components.getOperation()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * POST requires a version segment. "/discovery" is rejected by the first check and
     * "/v3/discovery" by the second, so only "/v2/…" or "/<company>/v2/…" reaches a handler.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "REST request: POST " + request.getRequestURI());
        }

        RequestComponents components = RequestComponents.create(request);
        if (!components.isOk() || components.getVersion() == null) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unsupported POST request '%s'", request.getRequestURI()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (!components.isSupportedVersion()) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unsupported version number '%s' in request URI", components.getVersion()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (OPERATION_DISCOVERY.equals(components.getOperation())) {
            handleDiscovery(request, response, components);
        } else if (OPERATION_MULTIPART_MESSAGE.equals(components.getOperation())) {
            handleMultipartMessage(request, response, components);
        } else {
            LOG.error(Logger.EVENT_FAILURE, String.format("Unknown POST request '/v2/%s'", components.getOperation()));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * The connection is opened only to show that one can be obtained, and it is closed
     * immediately. The fixed OK body is written only after that succeeds; an OAuth failure answers
     * 401 and any other connection failure answers 500.
     */
    private void handlePing(HttpServletRequest request, HttpServletResponse response) {
        try {
            Connection c = ConnectionHelper.getIMSFarmConnection(request);
            c.close();

            response.setContentType(CONTENT_TYPE_JSON_UTF8);
            // try-with-resources closes the writer. A write failure turns into a 500 status with
            // no body.
            try (PrintWriter out = response.getWriter()) {
                out.write(PING_RESPONSE);
            } catch (IOException e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (ConnectionHelper.OAuthValidationException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("OAuth validation failed with error code %d: %s", ex.getStatus().getErrorCode(),
                    ex.getStatus().getErrorMessage()));
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (ResourceException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Connection could not be established: %s", ex.getMessage()));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Forwards the GET as an HttpXmlRequest with a null body over a farm connection, then copies
     * the result onto the servlet response. Failures here set only a status code and never write a
     * JSON error body.
     */
    private void handleProtocol(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Connection c = null;

        try {
            c = ConnectionHelper.getIMSFarmConnection(request);

            String httpVersion = getHttpProtocolVersion(request);
            Map<String, String> headers = getAllHeaders(request);

            HttpXmlRequest xmlRequest = new HttpXmlRequest(
                    HTTP_XML_REQUEST_VERSION,
                    METHOD_GET,
                    HTTP_XML_BASE_URI + request.getPathInfo(),
                    httpVersion,
                    HTTP_XML_SERVICE,
                    headers,
                    null
            );

            HttpXmlDispatchCall call = new HttpXmlDispatchCall(new BaanDLLCall(c, null));
            HttpXmlResponse xmlResponse = call.doCall(xmlRequest);

            processResponse(xmlResponse, response);
        } catch (ConnectionHelper.OAuthValidationException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("OAuth validation failed with error code %d: %s", ex.getStatus().getErrorCode(),
                    ex.getStatus().getErrorMessage()));
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (ResourceException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Connection could not be established: %s", ex.getMessage()));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (BaanDLLCallException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Failed to execute DLL call: %s", ex.getMessage()));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (ResourceException e) {
                    LOG.warning(Logger.EVENT_UNSPECIFIED, e.getMessage());
                }
            }
        }
    }

    /**
     * Keeps the text after the first '/', so "HTTP/1.1" becomes "1.1". If there is no '/', indexOf
     * returns -1 and the whole string is kept.
     */
    private String getHttpProtocolVersion(HttpServletRequest request) {
        String version = request.getProtocol();
        version = version.substring(version.indexOf('/') + 1);
        return version;
    }

    /**
     * Header names are lower-cased, so names that differ only in case collapse into one entry.
     * getHeader returns just one value per name, so additional values of a repeated header are not
     * included.
     */
    private Map<String, String> getAllHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<String, String>();

        Enumeration<String> names = request.getHeaderNames();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = request.getHeader(name);

                headers.put(name.toLowerCase(), value);
            }
        }

        return headers;
    }

    /**
     * Reads the whole body into memory as text. If there is no reader, the result is an empty
     * string.
     */
    private String getBodyData(HttpServletRequest request) throws IOException {
        StringWriter result = new StringWriter();
        if (request.getReader() != null) {
            IOUtils.copy(request.getReader(), result);
        }
        return result.toString();
    }

    /**
     * Sets the status first, then the headers, then the body, because headers must be set before
     * the body is committed.
     */
    private void processResponse(HttpXmlResponse xmlResponse, HttpServletResponse httpResponse) throws IOException {
        // Write to the output stream of the HTTP response
        httpResponse.setStatus(xmlResponse.getStatusCode());

        Map<String, String> headers = xmlResponse.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();

            if (name.equalsIgnoreCase(CONTENT_TYPE)) {
                // Content-Type is applied only if ESAPI's "HTTPHeaderValue" rule accepts it: at
                // most 100 characters, and null or blank values are not allowed. A rejected value
                // is dropped without logging. All other headers go through ESAPI's addHeader.
                if (VALIDATOR.isValidInput(CONTENT_TYPE, value, "HTTPHeaderValue", 100, false, false)) {
                    httpResponse.setContentType(value);
                }
            } else {
                HTTP_UTILS.addHeader(httpResponse, name, value);
            }
        }

        if (xmlResponse.hasBody()) {
            String body = xmlResponse.getBody();
            // The encoding must be set before getWriter is called, or the container ignores it and
            // the body may not be written as UTF-8.
            httpResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try (PrintWriter out = httpResponse.getWriter()) {
                IOUtils.copy(new StringReader(body), out);
            }
        }
    }

    /**
     * Builds the JSON failure body. For code 500 and messages ["ResourceException","boom"], the
     * result holds status "FAIL", code 500 and that errors array. The key order is not fixed,
     * because JSONObject is a HashMap.
     */
    private String createErrorResponse(int errorCode, List<String> errorMessages) {
        JSONObject errorResponse = new JSONObject();

        errorResponse.put("status", "FAIL");
        errorResponse.put("code", errorCode);

        JSONArray errorsArray = new JSONArray();
        for (String message : errorMessages) {
            errorsArray.add(message);
        }
        errorResponse.put("errors", errorsArray);
        return errorResponse.toJSONString();
    }

    /**
     * The first entry is the simple class name of the outer exception. Every non-null message
     * along the cause chain follows in order, so a ResourceException "x" caused by an IOException
     * "y" gives ["ResourceException","x","y"].
     */
    private String createErrorResponse(int errorCode, Exception ex) {
        List<String> errorMessages = new ArrayList<String>();

        String message = ex.getClass().getSimpleName();
        errorMessages.add(message);

        for (Throwable th = ex; th != null; th = th.getCause()) {
            message = th.getMessage();
            if (message != null) {
                errorMessages.add(message);
            }
        }

        return createErrorResponse(errorCode, errorMessages);
    }

    /**
     * Sets the status and JSON content type before getWriter, then writes the body. If writing
     * fails, the error is only logged and the status stays as set.
     */
    private void writeErrorResponse(int errorCode, Exception ex, HttpServletResponse response) {
        String jsonString = createErrorResponse(errorCode, ex);

        response.setStatus(errorCode);
        response.setContentType(CONTENT_TYPE_JSON_UTF8);
        try (PrintWriter out = response.getWriter()) {
            out.write(jsonString);
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Unexpected error when writing the HTTP response", e);
        }
    }

    /**
     * Sends the POST, including its body, to the service over a tenant connection for company 0.
     * Unlike handleProtocol, connection and DLL failures write a JSON error body, while an OAuth
     * failure still answers a bare 401.
     */
    private void handleDiscovery(HttpServletRequest request, HttpServletResponse response, RequestComponents components) throws IOException {
        Connection c = null;

        try {
            // The body is read only after this call has returned a connection, so an OAuth or
            // connection failure leaves the body unread.
            c = ConnectionHelper.getIMSTenantConnection(request, components.getTenant(), 0);

            String httpVersion = getHttpProtocolVersion(request);
            Map<String, String> headers = getAllHeaders(request);
            String body = getBodyData(request);

            HttpXmlRequest xmlRequest = new HttpXmlRequest(
                    HTTP_XML_REQUEST_VERSION,
                    METHOD_POST,
                    HTTP_XML_BASE_URI + request.getPathInfo(),
                    httpVersion,
                    HTTP_XML_SERVICE,
                    headers,
                    body
            );

            HttpXmlDispatchCall call = new HttpXmlDispatchCall(new BaanDLLCall(c, null));
            HttpXmlResponse xmlResponse = call.doCall(xmlRequest);

            processResponse(xmlResponse, response);
        } catch (ConnectionHelper.OAuthValidationException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("OAuth validation failed with error code %d: %s", ex.getStatus().getErrorCode(),
                    ex.getStatus().getErrorMessage()));
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (ResourceException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Connection could not be established: %s", ex.getMessage()));
            writeErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex, response);
        } catch (BaanDLLCallException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Failed to execute DLL call: %s", ex.getMessage()));
            writeErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex, response);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (ResourceException e) {
                    LOG.warning(Logger.EVENT_UNSPECIFIED, e.getMessage());
                }
            }
        }
    }

    /**
     * Runs one BOD carried in a multipart request on a tenant connection for the company taken
     * from the URI. The connection's response status and bytes are passed straight through to the
     * client.
     */
    private void handleMultipartMessage(HttpServletRequest request, HttpServletResponse response, RequestComponents components)
            throws IOException {

        Connection c = null;

        try {
            int company = components.getCompany();
            // -1, meaning the URI had no company or an unparseable one, is replaced by 0.
            if (company < 0) {
                company = 0; // Use default company
            }

            // The multipart format is checked before any connection is opened. A malformed request
            // answers 400, and c stays null, so the finally block skips closing.
            MultipartRequest mpRequest = new MultipartRequest(request);
            if (!mpRequest.isValid()) {
                LOG.error(Logger.EVENT_FAILURE, "Multipart request does not have the expected format");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                // getParameters supplies the JSON header and getPayload the XML BOD, and they are
                // passed to executeBODV2 in that order.
                byte[] jsonHeader = mpRequest.getParameters();
                byte[] xmlBod = mpRequest.getPayload();

                c = ConnectionHelper.getIMSTenantConnection(request, components.getTenant(), company);
                // The cast requires that the helper returns a ConnectionImpl. Any other Connection
                // type throws a ClassCastException, which none of the catch clauses here handle.
                BODResponse bodResponse = ((ConnectionImpl) c).executeBODV2(jsonHeader, xmlBod);

                // The status comes from the BOD response, but the content type is always JSON. The
                // response bytes are written unchanged through the output stream, not through a
                // writer.
                response.setStatus(bodResponse.getHTTPStatusCode());

                byte[] responseBody = bodResponse.getResponse();
                response.setContentType(CONTENT_TYPE_JSON_UTF8);
                try (OutputStream out = response.getOutputStream()) {
                    out.write(responseBody);
                }
            }
        } catch (ConnectionHelper.OAuthValidationException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("OAuth validation failed with error code %d: %s", ex.getStatus().getErrorCode(),
                    ex.getStatus().getErrorMessage()));
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (ResourceException ex) {
            LOG.error(Logger.EVENT_FAILURE, String.format("Connection could not be established: %s", ex.getMessage()));
            writeErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex, response);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (ResourceException e) {
                    LOG.warning(Logger.EVENT_UNSPECIFIED, e.getMessage());
                }
            }
        }
    }
}
