/*
 * Carries the parts of one HTTP request, set once in the constructor and read by
 * HttpXmlDispatchCall when it builds the request XML.
 */
package com.branerix.erpln.rest.ims;

import java.util.Map;

public class HttpXmlRequest {

	private String m_version;
	private String m_method;
	private String m_uri;
	private String m_httpVersion;
	private String m_service;
	private Map<String, String> m_headers;
	private String m_body;


	public HttpXmlRequest(final String a_version, final String a_method, final String a_uri, final String a_httpVersion, final String a_service, final Map<String, String> a_headers, final String a_body) {

		m_version = a_version;
		m_method = a_method;
		m_uri = a_uri;
		m_httpVersion = a_httpVersion;
		m_service = a_service;
		// The caller's map is stored as passed, so later changes to that map show up through
		// getHeaders.
		m_headers = a_headers;
		m_body = a_body;
	}

	public String getVersion() {

		return m_version;
	}

	public String getMethod() {

		return m_method;
	}

	public String getUri() {

		return m_uri;
	}

	public String getHttpVersion() {

		return m_httpVersion;
	}

	public String getService() {

		return m_service;
	}

	public Map<String, String> getHeaders() {

		return m_headers;
	}

	public String getBody() {

		return m_body;
	}

	/**
	 * Null and empty both count as no body, so the dispatcher omits the Body element in either
	 * case.
	 */
	public boolean hasBody() {

		return m_body != null && !m_body.isEmpty();
	}

	/**
	 * Only the method and URI appear, for example "HttpXmlRequest[GET /orders]"; headers and body
	 * are left out.
	 */
	@Override
	public String toString() {
		StringBuilder l_sb = new StringBuilder();
		l_sb.append("HttpXmlRequest[");
		l_sb.append(m_method);
		l_sb.append(' ');
		l_sb.append(m_uri);
		l_sb.append(']');
		return l_sb.toString();
	}

}
