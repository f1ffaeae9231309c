package com.branerix.erpln.c4ws.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Health check servlet.
 * 
 * The health check will report a good health if the C4WS has a healthy
 * configuration. The check is minimal, i.e. it does not test any
 * connectivity from the LN server.
 * 
 */
public class HealthCheckServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = ESAPI.getLogger(HealthCheckServlet.class);

	private C4WSPropertiesManager propertiesManager;

	@Override
	public void init() throws ServletException {
		try {
			// The manager must already be stored in the servlet context under its class name; a
			// failure here is only logged and the servlet still starts.
			propertiesManager = (C4WSPropertiesManager) getServletContext()
					.getAttribute(C4WSPropertiesManager.class.getName());
		} catch (Exception ex) {
			LOG.error(Logger.EVENT_FAILURE, "Failed to retrieve C4WSPropertiesManager: " + ex.getMessage());
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if (configurationHealthy()) {
			// Good health -> HTTP 200 status.
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			// Probably bad health -> HTTP 500 status.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * @return an indication of health status of the C4WS instance
	 */
	private boolean configurationHealthy() {
		// Only the stored configuration's health flag is read; no connection to LN is made.
		return propertiesManager.getProperties().isHealthy();
	}
}
