/*
 * Tests IMSv2Servlet on a RestServer switched to cloud mode. GET paths carry no version, and POST
 * paths carry an optional number followed by v2. Forwarded calls are echoed as method, service and
 * URI, and a multipart message is accepted with its BOD name and JSON parameters. The checks cover
 * malformed paths, bad multipart bodies, missing or wrong signatures, and the 500 reply when the
 * servlet context has no connection factory. The factory is put back afterwards so the shared
 * server stays usable.
 */
package com.branerix.erpln.rest.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.rest.RestServer;
import com.branerix.erpln.rest.RestServer.Reply;

import org.json.simple.JSONValue;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * IMS v2 calls in cloud mode (the IMS environment by baanlogin_ssl, OAuth 1.0a) against the ERP
 * stand-in: ping, protocol, discovery and multipart messages to a BOD v2; and the 400, 401 and 500
 * cases.
 */
public class IMSv2ServletTest {
	@ClassRule
	public static RestServer server = new RestServer().cloud().serve(IMSv2Servlet.class);

	/**
	 * The boundary B matches the --B delimiters that part writes.
	 */
	private static final String MULTIPART = "multipart/form-data; boundary=B";

	/**
	 * Builds one part whose form name and Content-Type are both type, ending in CRLF; the caller
	 * must append the closing --B--.
	 */
	private static String part(String type, String content) {
		return "--B\r\nContent-Disposition: form-data; name=\"" + type + "\"\r\nContent-Type: " + type + "\r\n\r\n" + content + "\r\n";
	}

	@Test
	public void imsCalls() throws Exception {
		Reply reply = server.signed("GET", "/imsv2/ping", null);
		assertEquals(200, reply.status);
		// Unlike the v1 ping, this body has no errors array.
		assertEquals("{\"status\":\"OK\",\"code\":200}", reply.body);

		reply = server.signed("GET", "/imsv2/protocol", null);
		assertEquals(reply.body, 200, reply.status);
		// Protocol is sent to service ION_IMS_V2 with a management URI, not the v2 path.
		assertEquals(JSONValue.parse("{\"method\":\"GET\",\"service\":\"ION_IMS_V2\",\"uri\":\"\\/es_server\\/management\\/v2\\/ionims\\/service\\/protocol\"}"),
				JSONValue.parse(reply.body));

		// The numeric 120 before v2 is accepted as the optional prefix; a non-numeric one is
		// refused in requestChecks.
		reply = server.signed("POST", "/imsv2/120/v2/discovery", "{\"ping\":1}", "Content-Type", "application/json");
		assertEquals(201, reply.status);
		assertEquals("{\"ping\":1}", reply.body);

		reply = server.signed("POST", "/imsv2/120/v2/multipartMessage", part("application/json; charset=UTF-8", "{\"documentName\":\"Sync.SalesOrder\"}")
				+ part("application/octet-stream", "<SyncSalesOrder/>") + "--B--\r\n", "Content-Type", MULTIPART);
		// 202, not 201: the message is accepted, and the reply names the BOD and returns the JSON
		// part as parameters.
		assertEquals(reply.body, 202, reply.status);
		assertEquals(JSONValue.parse("{\"status\":\"accepted\",\"bod\":\"SyncSalesOrder\",\"parameters\":{\"documentName\":\"Sync.SalesOrder\"}}"),
				JSONValue.parse(reply.body));
	}

	@Test
	public void requestChecks() throws Exception {
		// GET: no version; POST: version v2
		assertEquals(400, server.signed("GET", "/imsv2/v2/ping", null).status);
		assertEquals(400, server.signed("GET", "/imsv2/discovery", null).status);
		assertEquals(400, server.signed("POST", "/imsv2/120/discovery", "{}").status);
		assertEquals(400, server.signed("POST", "/imsv2/v3/discovery", "{}").status);
		assertEquals(400, server.signed("POST", "/imsv2/v2/ping", "{}").status);
		assertEquals(400, server.signed("POST", "/imsv2/x/v2/discovery", "{}").status);
		// a multipart message needs a JSON part and an octet-stream part
		assertEquals(400, server.signed("POST", "/imsv2/v2/multipartMessage", part("application/json", "{}") + "--B--\r\n", "Content-Type", MULTIPART).status);
		assertEquals(400, server.signed("POST", "/imsv2/v2/multipartMessage", "{}", "Content-Type", "application/json").status);

		// A signature made for /imsv2/protocol does not match /imsv2/ping.
		Reply reply = server.request("GET", "/imsv2/ping", (String) null, "Authorization", server.oauth("GET", "/imsv2/protocol"));
		assertEquals(401, reply.status);
		// No Authorization header at all.
		reply = server.request("POST", "/imsv2/v2/discovery", "{}");
		assertEquals(401, reply.status);

		// Without the factory in the context every call fails inside the servlet; finally puts it
		// back so the other test on this shared server still finds it.
		Object factory = server.getContext().getAttribute("com.branerix.erpln.soap.connectionFactory");
		server.getContext().removeAttribute("com.branerix.erpln.soap.connectionFactory");
		try {
			assertEquals(500, server.signed("GET", "/imsv2/ping", null).status);
			reply = server.signed("POST", "/imsv2/v2/discovery", "{}");
			assertEquals(500, reply.status);
			// The errors array holds the exception's simple class name followed by its message.
			assertEquals(JSONValue.parse("{\"status\":\"FAIL\",\"code\":500,\"errors\":[\"ResourceException\",\"No ConnectionFactory object in servlet context\"]}"),
					JSONValue.parse(reply.body));
		} finally {
			server.getContext().setAttribute("com.branerix.erpln.soap.connectionFactory", factory);
		}
	}
}
