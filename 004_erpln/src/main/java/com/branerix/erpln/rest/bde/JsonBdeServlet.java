/*
 * Servlet entry point for JSON BDE calls on paths of the form /bdeName/method[/backend]. When JSON
 * support is switched off in the properties, which are read once in init, every request gets a
 * bare 404. Otherwise only POST is accepted: handlePost parses the path, validateRequest checks
 * headers and deployment, and JsonBdeRequestHandler runs the call. Any JsonBdeException raised on
 * that path is written by ErrorHandler as the JSON body, and its status becomes the response
 * status.
 */
package com.branerix.erpln.rest.bde;

import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class JsonBdeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String JSON_CONTENTTYPE = "application/json";
    private static final String JSON_CONTENTTYPE_PLUS_CHARSET = JSON_CONTENTTYPE + "; charset=utf-8";
    private static final String HEADER_CONTENTTYPE = "Content-Type";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String ACCEPT_ALL = "*/*";

    public static class RequestInfo {

        /**
         * Example: "/Order/create/ln1" gives groups "Order", "create" and "/ln1", while
         * "/Order/create" leaves group 3 null. "/a/b/c/d" and "/Order" do not match.
         */
        private static final Pattern REQUEST_PATTERN = Pattern.compile("/([^/]+)/([^/]+)(/[^/]+)?");

        private HttpServletRequest request;
        private String bdeName;
        private String bdeMethod;
        private String backend;
        private boolean valid;

        public RequestInfo(HttpServletRequest request)
        {
            this.request = request;
            String pathInfo = request.getPathInfo();
            // A null path info becomes "", which never matches, so valid stays false.
            Matcher matcher = REQUEST_PATTERN.matcher(pathInfo == null ? "" : pathInfo);
            if (matcher.matches()) {
                this.bdeName = matcher.group(1);
                this.bdeMethod = matcher.group(2);
                if (matcher.group(3) != null) {
                    // the backend group is preceded by a slash
                    this.backend = (matcher.group(3)).substring(1);
                }
                this.valid = true;
            }
        }

        public HttpServletRequest getRequest()
        {
            return this.request;
        }

        public String getBdeName()
        {
            return this.bdeName;
        }

        public String getBdeMethod()
        {
            return this.bdeMethod;
        }

        public String getBackend()
        {
            return this.backend;
        }

        public boolean isValid()
        {
            return this.valid;
        }
    }

    private static final Logger LOG = ESAPI.getLogger(JsonBdeRequestHandler.class);

    private ErrorHandler errorHandler = new ErrorHandler();
    private JsonBdeRequestHandler requestHandler = new JsonBdeRequestHandler();

    /**
     * Stays false until init reads the property, so all requests get 404 unless init has set it.
     */
    private boolean jsonAllowed = false;

    public JsonBdeServlet()
    {
    }

    public void init() throws ServletException
    {
        // Expects the properties manager stored in the servlet context under its class name.
        C4WSPropertiesManager propertiesManager =
                (C4WSPropertiesManager)getServletContext().getAttribute(C4WSPropertiesManager.class.getName());
        jsonAllowed = propertiesManager.getProperties().isJsonSupported();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
        if (!jsonAllowed) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String method = request.getMethod();
        int status = HttpServletResponse.SC_OK;
        // Set before any body is written, so error bodies are labelled JSON too.
        response.setContentType(JSON_CONTENTTYPE_PLUS_CHARSET);
        try {
            if (!method.equals("POST")) {
                throw JsonBdeException.get(JsonBdeException.Error.INVALID_HTTP_METHOD).format(method);
            }
            status = handlePost(request, response);
        }
        catch (JsonBdeException e) {
            status = errorHandler.handleError(e, response.getOutputStream());
        }
        // Set last for both paths; on success the handler has already set the same value.
        response.setStatus(status);
    }

    private int handlePost(HttpServletRequest request, HttpServletResponse response)
            throws JsonBdeException {
        // getSession creates a session when none exists, so one is in place before the connection
        // lookup receives the request.
        HttpSession session = request.getSession();
        if (LOG.isDebugEnabled()) {
            String id = session.getId();
            if (session.isNew()) {
                LOG.debug(Logger.EVENT_UNSPECIFIED, "Starting new HTTP session " + id);
            }
            else {
                LOG.debug(Logger.EVENT_UNSPECIFIED, "Using existing HTTP session " + id);
            }
        }
        RequestInfo info = new RequestInfo(request);
        validateRequest(info);
        return requestHandler.handleRequest(info.getBdeName(), info.getBdeMethod(), info.getBackend(),
                                            request, response);
    }

    private void validateRequest(RequestInfo info)
            throws JsonBdeException {
        if (!info.isValid()) {
            // Checks run in this order: path, Content-Type, Accept, then deployment, and the first
            // failure decides the error.
            throw JsonBdeException.get(JsonBdeException.Error.INVALID_ENDPOINT).format(info.getRequest().getRequestURI());
        }

        String contentType = info.getRequest().getHeader(HEADER_CONTENTTYPE);
        // Substring test: "application/json; charset=utf-8" and a missing header pass, while
        // "text/plain" gives 415.
        if (contentType != null && !contentType.contains(JSON_CONTENTTYPE)) {
            throw JsonBdeException.get(JsonBdeException.Error.WRONG_CONTENT_TYPE).format(contentType);
        }

        String acceptType = info.getRequest().getHeader(HEADER_ACCEPT);
        if (acceptType != null && !acceptType.contains(ACCEPT_ALL) && !acceptType.contains(JSON_CONTENTTYPE)) {
            throw JsonBdeException.get(JsonBdeException.Error.NOT_ACCEPTABLE).format(acceptType);
        }

        // Any exception while reading the cloud flag leaves it false, so the registry check still
        // applies.
        boolean mtCloudMode = false;
        try
        {
            C4WSPropertiesManager manager = (C4WSPropertiesManager)getServletContext().getAttribute(C4WSPropertiesManager.class.getName());
            mtCloudMode = manager.getProperties().isCloudEnabled();
        }
        catch (Exception e)
        {
            // ignore; cloud mode stays disabled
        }
        // In cloud mode the registry is skipped. Otherwise the pair must be listed, and a missing
        // backend is looked up as "name/null".
        if (!mtCloudMode && !BdeRegistry.getInstance().contains(info.getBdeName(), info.getBackend())) {
            throw JsonBdeException.get(JsonBdeException.Error.BDE_NOT_DEPLOYED).format(info.getBdeName(), info.getBackend());
        }
    }

}
