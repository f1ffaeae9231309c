/*
 * Starts an embedded Jetty context at /c4ws with the request logging filter and the URL correction
 * filter on every plain request, in front of a probe servlet that prints the path info it receives
 * and the "tenant" entry of the log4j thread context. Each test fetches a path over HTTP with get
 * or status and compares the probe's text or the status code. A passing case therefore shows both
 * how the correction filter rewrote the path and what the logging filter put into the thread
 * context. start sets server and base once for all tests, and stop shuts the server down after the
 * last one.
 */
package com.branerix.erpln.soap.servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The request filters of the web app (as web.xml maps them) in front of a servlet on
 * /services/* that answers with the path info and the tenant of the log context it sees.
 */
public class RequestFiltersTest {

	/**
	 * Shared by every test; the actual port is only known after start binds the connector.
	 */
	private static Server server;
	private static String base;

	/**
	 * Public and static so Jetty can create it from its class. It prints "pathInfo tenant", e.g.
	 * "/SalesOrder/LN null" when the context holds no tenant, because ThreadContext.get then
	 * returns null and string concatenation prints it as "null".
	 */
	public static class ProbeServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print(request.getPathInfo() + " " + ThreadContext.get("tenant"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the operating system pick a free port; start reads the real one back from
		// the connector when it builds base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/c4ws");
		// Both filters are mapped for REQUEST dispatches only, so a forward that the correction
		// filter issues does not pass through either filter a second time.
		context.addFilter(RequestLoggingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder correction = context.addFilter(URLCorrectionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Only "services" counts as a valid first segment, so any other first segment, such as
		// "LN", is treated as one to move.
		correction.setInitParameter("validStartSegments", "services");
		context.addServlet(ProbeServlet.class, "/services/*");
		// stands for the web app's private files, which only a forward reaches
		context.addServlet(ProbeServlet.class, "/WEB-INF/*");
		// The probe is also mapped here, so a forward into these folders would be answered with
		// 200. The 404 expected in the test therefore shows that no forward happened.
		context.addServlet(ProbeServlet.class, "/META-INF/*");
		server.setHandler(context);
		server.start();
		// base already contains the context path, so the tests pass paths relative to /c4ws.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/c4ws";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void profilePathIsForwardedToTheServicePath() throws Exception {
		// "/LN/services/SalesOrder" starts with "LN", which is not a valid start segment, so the
		// probe sees "/SalesOrder/LN": the profile has moved behind the service name. The tenant
		// is null because no header was sent.
		assertEquals("/SalesOrder/LN null", get("/LN/services/SalesOrder", null));
		// any other path outside the valid start segments loses its first segment
		assertEquals("/SalesOrder/LN null", get("/LN/services/SalesOrder/LN", null));
		// A path that already starts with "services" reaches the servlet unchanged and gives the
		// same path info as the forwarded forms above.
		assertEquals("/SalesOrder/LN null", get("/services/SalesOrder/LN", null));
	}

	@Test
	public void pathsIntoWebInfAndMetaInfAreNotForwarded() throws Exception {
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, status("/LN/WEB-INF/web.xml"));
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, status("/LN/META-INF/MANIFEST.MF"));
		// Control case: the same profile form aimed at a service path is forwarded and answered
		// with 200.
		assertEquals(HttpURLConnection.HTTP_OK, status("/LN/services/SalesOrder"));
	}

	@Test
	public void tenantHeaderIsInTheLogContext() throws Exception {
		// The header value that get sends is visible in the thread context while the servlet runs.
		assertEquals("/SalesOrder/LN acme", get("/services/SalesOrder/LN", "acme"));
	}

	private static int status(String path) throws IOException {
		// getResponseCode returns 404 instead of throwing, which getInputStream would do, so the
		// error cases use this helper.
		return ((HttpURLConnection) new URL(base + path).openConnection()).getResponseCode();
	}

	/**
	 * getInputStream throws for statuses of 400 and above, so this helper only fits calls that are
	 * expected to succeed.
	 */
	private static String get(String path, String tenant) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (tenant != null) {
			connection.setRequestProperty("X-Infor-TenantId", tenant);
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
