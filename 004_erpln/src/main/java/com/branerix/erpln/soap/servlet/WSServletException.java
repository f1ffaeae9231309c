package com.branerix.erpln.soap.servlet;

import com.sun.xml.ws.util.exception.JAXWSExceptionBase;

/**
 * Unchecked failure of the web service runtime (start or reload of the endpoints). The key is
 * looked up in the JAX-WS RI's servlet messages, e.g. "listener.parsingFailed".
 */
public final class WSServletException extends JAXWSExceptionBase {

	private static final long serialVersionUID = 1L;

	public WSServletException(String key, Object... args) {
		super(key, args);
	}

	@Override
	public String getDefaultResourceBundleName() {
		return "com.sun.xml.ws.resources.wsservlet";
	}
}
