/*
 * Builds a JSON description of an HTTP request (method, uri, context path, version and a headers
 * map) and sends it as UTF-8 bytes, together with a separate raw body, through
 * ConnectionImpl.executeRestCall. The response is wrapped in a RestReply. The setters may run in
 * any order before execute, and calling one again overwrites the earlier value.
 */
package com.branerix.erpln.jca.restclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.RestResponse;

import java.nio.charset.StandardCharsets;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RestRequest {
    private final JSONObject m_requestObject = new JSONObject();
    private final JSONObject m_headers = new JSONObject();
    private byte[] m_requestBody = null;

    @SuppressWarnings("unchecked")
    public RestRequest() {
        // The same m_headers instance is stored here, so headers added later still appear when the
        // request is serialized.
        m_requestObject.put("headers", m_headers);
    }

    @SuppressWarnings("unchecked")
    public void setMethod(final String method) {
        m_requestObject.put("method", method);
    }

    @SuppressWarnings("unchecked")
    public void setUri(final String uri) {
        m_requestObject.put("uri", uri);
    }

    @SuppressWarnings("unchecked")
    public void setContextPath(final String path) {
        m_requestObject.put("context_path", path);
    }

    @SuppressWarnings("unchecked")
    public void setHttpVersion(final String version) {
        m_requestObject.put("http_version", version);
    }

    @SuppressWarnings("unchecked")
    public void addHeader(final String name, final String value) {
        // Keys are lower-cased, so addHeader("Accept","a") then addHeader("accept","b") gives one
        // entry with values ["a","b"].
        final String lcName = name.toLowerCase();
        JSONArray array;
        JSONObject headerObject = (JSONObject) m_headers.get(lcName);
        if (headerObject == null) {
            headerObject = new JSONObject();
            array = new JSONArray();
            headerObject.put("values", array);
            m_headers.put(lcName, headerObject);
        } else {
            array = (JSONArray) headerObject.get("values");
        }

        // Headers are keyed by lower-case name; all values of one header are collected here.
        array.add(value);

        // Each call overwrites "name", so the spelling from the latest call is kept.
        headerObject.put("name", name);
    }

    /**
     * The body travels outside the JSON, and stays null unless set.
     */
    public void setRequestBody(final byte[] body) {
        m_requestBody = body;
    }

    public RestReply execute(final Connection connection) throws ResourceException {
        // The connection must be a ConnectionImpl, or this cast throws ClassCastException.
        final ConnectionImpl conImpl = (ConnectionImpl) connection;

        // Serialized on each call, so the request can be changed and executed again.
        final byte[] httpRequest = m_requestObject.toJSONString().getBytes(StandardCharsets.UTF_8);
        final RestResponse response = conImpl.executeRestCall(httpRequest, m_requestBody);

        return new RestReply(response);
    }
}
