package com.branerix.erpln.soap.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Routes the requests of the web service servlet to the {@link ServletAdapter} whose url-pattern
 * (from sun-jaxws.xml) matches the request path: metadata queries ("?wsdl", "?xsd=n") are
 * published, everything else is handled as a SOAP call. The listener keeps one delegate in the
 * servlet context and swaps its adapters on reload.
 */
public class WSServletDelegate {

	private static final Logger logger = Logger.getLogger("javax.enterprise.resource.webservices.jaxws.server.http");

	private final ServletContext context;

	/** Adapters by the exact path of a url-pattern without "/*". */
	private volatile Map<String, ServletAdapter> fixedUrlPatternEndpoints;
	/** Adapters of url-patterns ending with "/*". */
	private volatile List<ServletAdapter> pathUrlPatternEndpoints;
	private volatile List<ServletAdapter> adapters;

	public WSServletDelegate(List<ServletAdapter> adapters, ServletContext context) {
		this.context = context;
		setAdapters(adapters);
	}

	/**
	 * Serves the given adapters from now on and releases the endpoints of the previous ones.
	 */
	public void reloadAdapters(List<ServletAdapter> adapters) {
		List<ServletAdapter> previous = this.adapters;
		setAdapters(adapters);
		dispose(previous);
	}

	public void destroy() {
		dispose(adapters);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
		ServletAdapter target = getTarget(request);
		if (target == null) {
			writeNotFound(request, response);
		} else if (target.isMetadataQuery(request.getQueryString())) {
			target.publishWSDL(context, request, response);
		} else {
			handle(target, request, response, context);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
		ServletAdapter target = getTarget(request);
		if (target == null) {
			writeNotFound(request, response);
		} else {
			handle(target, request, response, context);
		}
	}

	private void handle(ServletAdapter target, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Got request for endpoint " + target.getName());
		}
		try {
			target.handle(context, request, response);
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Request for endpoint " + target.getName() + " failed", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The adapter of the request path (request URI without the context path): an exact pattern
	 * first, then the first "/*" pattern the path lies under.
	 */
	ServletAdapter getTarget(HttpServletRequest request) {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		ServletAdapter result = fixedUrlPatternEndpoints.get(path);
		if (result == null) {
			for (ServletAdapter candidate : pathUrlPatternEndpoints) {
				String validPath = candidate.getValidPath();
				if (path.equals(validPath) || path.startsWith(validPath + "/")) {
					return candidate;
				}
			}
		}
		return result;
	}

	private void setAdapters(List<ServletAdapter> adapters) {
		Map<String, ServletAdapter> fixed = new HashMap<String, ServletAdapter>();
		List<ServletAdapter> paths = new ArrayList<ServletAdapter>();
		for (ServletAdapter adapter : adapters) {
			if (adapter.urlPattern.endsWith("/*")) {
				paths.add(adapter);
			} else if (fixed.containsKey(adapter.urlPattern)) {
				logger.warning("Ignoring duplicate url-pattern " + adapter.urlPattern + " of endpoint " + adapter.getName());
			} else {
				fixed.put(adapter.urlPattern, adapter);
			}
		}
		this.fixedUrlPatternEndpoints = fixed;
		this.pathUrlPatternEndpoints = paths;
		this.adapters = adapters;
	}

	private static void dispose(List<ServletAdapter> adapters) {
		for (ServletAdapter adapter : adapters) {
			adapter.getEndpoint().dispose();
		}
	}

	private static void writeNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.fine("No endpoint for " + request.getRequestURI());
		response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid Request");
	}
}
