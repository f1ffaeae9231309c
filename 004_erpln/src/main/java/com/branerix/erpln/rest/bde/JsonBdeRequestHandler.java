/*
 * Runs one BDE call. It gets a REST connection for the backend, passing the request so that a
 * pooled connection can be reused, and lets JsonBdeHandler read the request body and write its
 * JSON reply into a buffer. If executeBDE returns 0 the status is 200, otherwise 500; that status
 * is set, the buffer is copied to the response, and the same status is returned. Any Throwable
 * becomes a JsonBdeException with status 500 and the original as its cause, and the connection is
 * closed in every case.
 */
package com.branerix.erpln.rest.bde;

import com.branerix.erpln.c4ws.util.ConnectionHelper;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.json4bde.JsonBdeHandler;

import java.io.ByteArrayOutputStream;

import javax.resource.ResourceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class JsonBdeRequestHandler {

    private static final Logger LOG = ESAPI.getLogger(JsonBdeRequestHandler.class);

    public JsonBdeRequestHandler()
    {
    }

    public int handleRequest(String bdeName, String bdeMethod, String backend,
                             HttpServletRequest request, HttpServletResponse response)
            throws JsonBdeException {
        ConnectionImpl connection = null;
        try {
            /* be sure to also use 'request' to find an already existing
               connection in the pool */
            connection = (ConnectionImpl)ConnectionHelper.getRESTConnection(backend, request);
            JsonBdeHandler jsonBdeHandler = JsonBdeHandler.getInstance(connection);
            // The reply is buffered: the handler closes the stream it writes to, and a closed
            // response stream is committed before its status could be set.
            ByteArrayOutputStream jsonResponse = new ByteArrayOutputStream();
            int success = jsonBdeHandler.executeBDE(bdeName, bdeMethod,
                                                    request.getInputStream(), jsonResponse);
            if (success != 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(Logger.EVENT_FAILURE, "BDE execution returned an error response from LN");
                }
            }
            // The status has to be set before the buffered bytes are written, because writing can
            // commit the response.
            response.setStatus(success == 0 ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            jsonResponse.writeTo(response.getOutputStream());
            return success == 0 ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        catch (Throwable ex) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to execute BDE", ex);
            throw new JsonBdeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
        }
        finally {
            // Stays null when getting the connection failed. A failed close is only logged, so it
            // cannot replace the result or exception already produced.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (ResourceException e) {
                    LOG.warning(Logger.EVENT_UNSPECIFIED, e.getMessage());
                }
            }
        }
    }

}
