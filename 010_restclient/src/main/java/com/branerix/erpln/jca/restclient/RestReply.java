/*
 * Wraps a RestResponse, passing the status code and body straight through and turning the
 * response's header bytes, UTF-8 JSON, into a lookup of header entries. The first call to
 * getHeaders or getHeaderValue parses these bytes and caches the result in m_headers, and later
 * calls reuse that cached object. Each header entry is expected to be a JSON object holding a
 * "values" list.
 */
package com.branerix.erpln.jca.restclient;

import com.branerix.erpln.jca.RestResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RestReply {
    private final RestResponse m_response;
    /**
     * Stays null until the first header access; after a successful parse it is at least an empty
     * JSONObject.
     */
    private JSONObject m_headers;

    public RestReply(final RestResponse response) {
        m_response = response;
    }

    public int getHTTPStatusCode() {
        return m_response.getHTTPStatusCode();
    }

    public byte[] getBody() {
        return m_response.getBody();
    }

    public Set<String> getHeaders() throws ResourceException {
        if (m_headers == null) {
            processHeaders();
        }

        return m_headers.keySet();
    }

    /**
     * The name is matched exactly, with no case folding; a missing header, or an entry without a
     * list under "values", gives a new empty list rather than null.
     */
    public List<String> getHeaderValue(final String name) throws ResourceException {
        if (m_headers == null) {
            processHeaders();
        }

        final Object obj = m_headers.get(name);
        if (!(obj instanceof JSONObject)) {
            return new ArrayList<>();
        }

        final Object values = ((JSONObject) obj).get("values");
        if (!(values instanceof List)) {
            return new ArrayList<>();
        }

        return (List<String>) values;
    }

    @SuppressWarnings("unchecked")
    private void processHeaders() throws ResourceException {
        try {
            final byte[] replyObj = m_response.getHeaders();
            if (replyObj != null) {
                final String replyObjStr = new String(replyObj, StandardCharsets.UTF_8);
                final JSONParser parser = new JSONParser();
                JSONObject jo = (JSONObject) parser.parse(replyObjStr);
                // Expects a top-level object shaped like {"headers": {...}}; when that key is
                // absent this yields null, which the next step replaces.
                m_headers = (JSONObject) jo.get("headers");
            }
            if (m_headers == null) {
                m_headers = new JSONObject();
            }
        } catch (final ParseException e) {
            // On a parse failure m_headers stays null, so the next header access parses again.
            throw new ResourceException("Failed to parse reply", e);
        }
    }
}
