/*
 * Collects the status, HTTP version, headers and body of a backend answer, which
 * HttpXmlDispatchCall fills in field by field. It also offers factories for 400 and 500 responses
 * whose body is a JSON error object. The status code is 0 until it is set.
 */
package com.branerix.erpln.rest.ims;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HttpXmlResponse {

	private String m_version;
	private int m_statusCode;
	private String m_httpVersion;
	private Map<String, String> m_headers;
	private String m_body;



	public void setVersion(final String a_version) {
		m_version = a_version;
	}

	public String getVersion() {
		return m_version;
	}

	public void setStatusCode(final int a_statusCode) {
		m_statusCode = a_statusCode;
	}

	public int getStatusCode() {
		return m_statusCode;
	}

	public void setHttpVersion(final String a_httpVersion) {
		m_httpVersion = a_httpVersion;
	}

	public String getHttpVersion() {
		return m_httpVersion;
	}

	public void setHeaders(final Map<String, String> a_headers) {
		m_headers = a_headers;
	}

	/**
	 * Returns an empty immutable map instead of null, so callers can iterate without a null check
	 * but cannot add entries to it.
	 */
	public Map<String, String> getHeaders() {
		if (m_headers == null) {
			return Collections.emptyMap();
		}
		return m_headers;
	}

	public void setBody(final String a_body) {
		m_body = a_body;
	}

	public String getBody() {
		return m_body;
	}

	public boolean hasBody() {
		return m_body != null && !m_body.isEmpty();
	}


	//Factory methods for special cases like server error

	public static HttpXmlResponse createInternalServerError(final String message) {

		// Example: createInternalServerError("db down") gives status 500, Content-Type
		// application/json and body { "code": 500, "message": "db down" }.
		return createResponseWithError(500, message);
	}

	public static HttpXmlResponse createBadRequest(final String message) {

		return createResponseWithError(400, message);
	}



	/**
	 * The message is escaped for JSON. Example: createBadRequest("x") gives body { "code": 400,
	 * "message": "x" } with a JSON Content-Type header.
	 */
	private static HttpXmlResponse createResponseWithError(final int statusCode, final String message) {

		final HttpXmlResponse response = new HttpXmlResponse();
		response.addHeader("Content-Type", "application/json");
		response.setStatusCode(statusCode);
		response.setBody( String.format("{ \"code\": %d, \"message\": \"%s\" }", statusCode, escapeJson(message)) );

		return response;
	}

	private static String escapeJson(final String text) {
		final StringBuilder out = new StringBuilder();
		for (final char c : String.valueOf(text).toCharArray()) {
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}


	/**
	 * Creates the map on first use. A later setHeaders replaces it wholesale, dropping any headers
	 * added here.
	 */
	private void addHeader(final String key, final String value) {

		if (m_headers == null) {
			m_headers = new HashMap<>();
		}
		m_headers.put(key, value);
	}


	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		text.append("HttpXmlResponse[");
		text.append( getStatusCode() );
		text.append("]");
		if (hasBody()) {
			text.append(" \"");
			// Bodies longer than 40 characters are cut to their first 37 characters plus "...".
			text.append( StringUtils.abbreviate(m_body, 40) );
			text.append("\"");
		}
		return text.toString();
	}

}
