/*
 * Sends one HTTP GET through HttpURLConnection and returns the status code and body as an
 * HttpResponse. An IOException at any step is logged and not rethrown, so the caller always gets
 * the response object as filled so far and must judge success by its code.
 */
package com.branerix.ln.azrouting;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * HTTP client implementation on HttpURLConnection.
 */
public class HttpClient
    implements IHttpClient
{
    // LOGGER
    private static final Logger LOG = ESAPI.getLogger(HttpClient.class);

    /**
     * Send a GET request. A connection failure gives a response with code -1.
     * @param url URL to get.
     * @param headers request headers.
     * @return the response, never null.
     */
    @Override
    public HttpResponse doGet(final String url, final Map<String, String> headers)
    {
        final HttpResponse response = new HttpResponse();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 5000 ms, so a stalled connect or read ends in an IOException after
            // five seconds rather than blocking the caller.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The headers map must be non-null; a null map throws NullPointerException, which the
            // IOException catch below does not take.
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try {
                response.setResponseCode(connection.getResponseCode());
                // HttpURLConnection throws from getInputStream for codes of 400 and above, so
                // their body is read from the error stream instead; a 404 page, for example, comes
                // from getErrorStream.
                final InputStream body = response.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
                // getErrorStream can return null when the server sent no body, and the body is
                // then left unset.
                if (body != null) {
                    response.setResponseBody(IOUtils.toString(body, StandardCharsets.UTF_8));
                }
            }
            finally {
                // Runs even when reading the body fails, so the connection is released on every
                // path.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Swallowed after logging, so a response whose code was set before a failed body read
            // still reaches the caller.
            LOG.error(Logger.EVENT_FAILURE, "doGet failed: " + url, e);
        }
        return response;
    }
}
