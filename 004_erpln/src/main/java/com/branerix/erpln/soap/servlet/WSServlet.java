package com.branerix.erpln.soap.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web service servlet (mapped to /services/*): hands GET and POST to the
 * {@link WSServletDelegate} that {@link WSServletContextListener} keeps in the servlet context.
 */
public class WSServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The context attribute of the delegate, set by the listener. */
	static final String DELEGATE = "com.sun.xml.ws.server.http.servletDelegate";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WSServletDelegate delegate = getDelegate(response);
		if (delegate != null) {
			delegate.doGet(request, response, getServletContext());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WSServletDelegate delegate = getDelegate(response);
		if (delegate != null) {
			delegate.doPost(request, response, getServletContext());
		}
	}

	/**
	 * The delegate, or null (and a 503 answer) when the web services failed to start.
	 */
	private WSServletDelegate getDelegate(HttpServletResponse response) throws IOException {
		WSServletDelegate delegate = (WSServletDelegate) getServletContext().getAttribute(DELEGATE);
		if (delegate == null) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The web services are not started");
		}
		return delegate;
	}
}
