package com.branerix.erpln.rest.ims;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Handler for IMS requests that Cloud C4WS answers itself, without LN: "/ping".
 * 
 */
public class LocalRequestHandler {

    private static Logger LOG = ESAPI.getLogger(LocalRequestHandler.class);

    private static final LocalRequestHandler instance = new LocalRequestHandler();

    private LocalRequestHandler() {
    }

    /**
     * @return the handler instance
     */
    public static LocalRequestHandler getInstance() {
        return instance;
    }

    /**
     * Answers a local IMS request. The caller has already checked the OAuth header, so a ping
     * answers that the service is up.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Local IMS request: " + request.getPathInfo());
        }
        IMSServlet.handleStatus(new ApiStatus(), response);
    }
}
