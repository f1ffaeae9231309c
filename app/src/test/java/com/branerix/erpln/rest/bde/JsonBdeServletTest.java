/*
 * Exercises JsonBdeServlet through an embedded RestServer. A JSON request posted to
 * /rest/<bde>/<method>/<backend> must come back as the BDE's JSON response. Requests with a wrong
 * method, media type, path, undeployed BDE or missing credentials must get the matching HTTP
 * status. Both tests go to the one server held by the class rule, so they see the same deployment.
 */
package com.branerix.erpln.rest.bde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.rest.RestServer;
import com.branerix.erpln.rest.RestServer.Reply;

import org.apache.commons.codec.binary.Base64;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * JSON BDE calls (POST /rest/bde/method[/backend]) against the ERP stand-in, and the checks made
 * before the call.
 */
public class JsonBdeServletTest {
	/**
	 * As a class rule the server is shared by both tests, and JsonBdeServlet is registered on it
	 * before any request.
	 */
	@ClassRule
	public static RestServer server = new RestServer().serve(JsonBdeServlet.class);

	/**
	 * HTTP Basic authorization value: Base64 of user:password, with c4ws as both.
	 */
	private static final String BASIC = "Basic " + Base64.encodeBase64String("c4ws:c4ws".getBytes());
	/**
	 * Body for the Create method; the first test expects the same orderNumber and amount back
	 * inside CreateResponse.
	 */
	private static final String CREATE = "{\"CreateRequest\":{\"DataArea\":{\"SalesOrder\":{\"orderNumber\":\"SO1\",\"amount\":12}}}}";

	/**
	 * Always sends CREATE with the credentials, so callers vary only the path and the Content-Type
	 * and Accept headers.
	 */
	private static Reply post(String path, String contentType, String accept) throws Exception {
		return server.request("POST", path, CREATE, "Authorization", BASIC, "Content-Type", contentType, "Accept", accept);
	}

	@Test
	public void jsonCallOfADeployedBde() throws Exception {
		Reply reply = post("/rest/SalesOrder/Create/LN", "application/json; charset=utf-8", "application/json");
		assertEquals(reply.body, 200, reply.status);
		// Checked with startsWith because a charset parameter may follow the media type.
		assertTrue(reply.header("Content-Type").startsWith("application/json"));
		assertTrue(reply.body, reply.body.startsWith("{\"CreateResponse\":{\"DataArea\":{\"SalesOrder\":{\"orderNumber\":\"SO1\",\"amount\":12}}"));

		// the BDE's failure comes back as 500 with its message
		reply = server.request("POST", "/rest/SalesOrder/Show/LN", "{\"ShowRequest\":{\"DataArea\":{\"SalesOrder\":{\"orderNumber\":\"SO2\"}}}}",
				"Authorization", BASIC, "Content-Type", "application/json");
		assertEquals(reply.body, 500, reply.status);
		assertTrue(reply.body, reply.body.contains("SO2 not found"));
	}

	@Test
	public void requestChecks() throws Exception {
		// A GET is refused with 405 even though it carries no body to check.
		assertEquals(405, server.request("GET", "/rest/SalesOrder/Create/LN", (String) null).status);
		// A text/xml body gives 415 even when Accept allows anything.
		assertEquals(415, post("/rest/SalesOrder/Create/LN", "text/xml", "*/*").status);
		Reply reply = post("/rest/SalesOrder/Create/LN", "application/json", "text/xml");
		assertEquals(406, reply.status);
		// The error body is JSON too, with the slash in text/xml escaped as \/ and the header
		// value quoted.
		assertEquals("{\"error\":{\"message\":\"'Accept' header ('text\\/xml') does not allow JSON\"}}", reply.body);
		// the path: bde, method and an optional backend
		assertEquals(404, post("/rest/SalesOrder", "application/json", "*/*").status);
		// One segment too many fails like one too few.
		assertEquals(404, post("/rest/SalesOrder/Create/LN/more", "application/json", "*/*").status);
		// only what sun-jaxws.xml deploys: SalesOrder on LN
		reply = post("/rest/SalesOrder/Create", "application/json", "*/*");
		assertEquals(404, reply.status);
		// Without the backend segment the connection name is null, and the message shows it as
		// 'null'.
		assertTrue(reply.body, reply.body.contains("BDE 'SalesOrder' has not been deployed for connection 'null'"));
		// A BDE name that is not deployed also gives 404, even on the LN backend.
		assertEquals(404, post("/rest/Customer/Create/LN", "application/json", "*/*").status);
		// no credentials for a connection point without anonymous calls
		reply = server.request("POST", "/rest/SalesOrder/Create/LN", CREATE, "Content-Type", "application/json");
		// The call fails as 500, not 401, when no Authorization header is sent.
		assertEquals(500, reply.status);
		assertTrue(reply.body, reply.body.contains("Anonymous requests are not allowed"));
	}
}
