package com.branerix.erpln.rest.bde;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class ErrorHandler {

    private static final Logger LOG = ESAPI.getLogger(ErrorHandler.class);

    public ErrorHandler()
    {
    }

    /**
     * Handles the error in the sense that an error message is written to the
     * OutputStream and the appropriate HTTP status is returned.
     * @param error The exception containing the message to be returned to the
     * client and the HTTP status.
     * @param out The ServletOutputStream to which the error message is to be
     * sent.
     * @return The HTTP status that is associated with the error.
     */
    public int handleError(JsonBdeException error, OutputStream out)
    {
        // A failed write is only logged, and the status is still returned for the caller to set.
        // The body is UTF-8, matching the charset the servlet declares.
        try {
            String errorString = error.toJsonString();
            LOG.debug(Logger.EVENT_UNSPECIFIED, "Handling error: " + error.getMessage());
            out.write(errorString.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            LOG.error(Logger.EVENT_FAILURE, "Could not write error message", ex);
        }
        return error.getStatus();
    }

}
