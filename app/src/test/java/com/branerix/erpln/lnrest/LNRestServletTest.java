/*
 * Serves LNRestServlet through a RestServer class rule and sends it HTTP requests, reading status,
 * headers and body from each Reply. Each request gives the method, the path, a body, and then
 * header names and values in turn. A header naming a connection point selects Basic authentication
 * at that point; without it, requests are signed by server.oauth.
 */
package com.branerix.erpln.lnrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.rest.RestServer;
import com.branerix.erpln.rest.RestServer.Reply;

import org.apache.commons.codec.binary.Base64;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * LN REST calls forwarded to the ERP stand-in (connection point LN by Basic credentials, the IMS
 * environment LNSSL by OAuth 1.0a), and the authentication failures.
 */
public class LNRestServletTest {
	@ClassRule
	public static RestServer server = new RestServer().serve(LNRestServlet.class);

	/**
	 * A Basic Authorization value built from a fixed user and password pair encoded in Base64.
	 */
	private static final String BASIC = "Basic " + Base64.encodeBase64String("c4ws:c4ws".getBytes());

	@Test
	public void callIsForwardedWithStatusHeadersAndBody() throws Exception {
		// The query string is kept when the call is forwarded, as the Location header shows.
		Reply reply = server.request("POST", "/lnrest/api/orders?x=1", "<order/>", "Authorization", BASIC, "X-Infor-LNserver", "LN",
				"Content-Type", "application/xml");
		assertEquals(reply.body, 201, reply.status);
		assertEquals("<order/>", reply.body);
		assertEquals("application/xml", reply.header("Content-Type"));
		// Location ends with the forwarded path under /c4ws, query string included.
		assertTrue(reply.header("Location"), reply.header("Location").endsWith("/c4ws/lnrest/api/orders?x=1"));
		assertEquals("no-cache", reply.header("Pragma"));

		// no connection point: the IMS environment by OAuth 1.0a (baanlogin_ssl)
		reply = server.request("GET", "/lnrest/api/orders", (String) null, "Authorization", server.oauth("GET", "/lnrest/api/orders"));
		assertEquals(reply.body, 200, reply.status);
		assertTrue(reply.body, reply.body.contains("\"method\":\"GET\""));
		assertTrue(reply.body, reply.body.contains("\"context_path\":\"\\/c4ws\\/lnrest\""));
		assertEquals("application/json", reply.header("Content-Type"));
	}

	@Test
	public void authenticationFailures() throws Exception {
		// Without an Authorization header, the reply is 401 with a Basic challenge for realm
		// lnrest.
		Reply reply = server.request("GET", "/lnrest/api/orders", (String) null, "X-Infor-LNserver", "LN");
		assertEquals(401, reply.status);
		assertEquals("Basic realm=\"lnrest\"", reply.header("WWW-Authenticate"));

		// A signature made for a different path fails verification.
		reply = server.request("GET", "/lnrest/api/orders", (String) null, "Authorization", server.oauth("GET", "/lnrest/other"));
		assertEquals(401, reply.status);
		assertTrue(reply.body, reply.body.contains("Invalid signature"));

		// OAuth only with baanlogin_ssl
		reply = server.request("GET", "/lnrest/api/orders", (String) null, "X-Infor-LNserver", "LN",
				"Authorization", server.oauth("GET", "/lnrest/api/orders"));
		assertEquals(401, reply.status);
		assertTrue(reply.body, reply.body.contains("No OAuth1 supported for this connection point"));

		// An unknown connection point name gives 500 with a plain text body, not an authentication
		// failure.
		reply = server.request("GET", "/lnrest/api/orders", (String) null, "X-Infor-LNserver", "NONE", "Authorization", BASIC);
		assertEquals(500, reply.status);
		assertTrue(reply.header("Content-Type").startsWith("text/plain"));
	}
}
