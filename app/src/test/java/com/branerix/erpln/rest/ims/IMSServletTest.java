/*
 * Checks IMSServlet under OAuth 1.0a. server.signed adds a valid signature, while server.request
 * sends none or a given header. Ping is answered by the servlet itself. Other v1 and v2 paths come
 * back as an echo of method, service and URI, which shows how the servlet maps each path. The last
 * test reads the connection factory's pool statistics to see which tenant names the calls opened
 * pools for.
 */
package com.branerix.erpln.rest.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.PoolStatistics;
import com.branerix.erpln.rest.RestServer;
import com.branerix.erpln.rest.RestServer.Reply;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONValue;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * IMS v1 calls signed by OAuth 1.0a: ping answered locally, the others by the HTTP request handler
 * DLL of the ERP stand-in; and the checks of header, API name and path.
 */
public class IMSServletTest {
	/**
	 * Shared by all three tests, so pools opened by one test are still there in the others.
	 */
	@ClassRule
	public static RestServer server = new RestServer().serve(IMSServlet.class);

	@Test
	public void imsCalls() throws Exception {
		// Ping gives a fixed JSON status with an empty errors array.
		Reply reply = server.signed("GET", "/ims/ping", null);
		assertEquals(200, reply.status);
		assertEquals("{\"status\":\"OK\",\"code\":200,\"errors\":[]}", reply.body);

		// the configured base URI and service of /versions v1
		reply = server.signed("GET", "/ims/v1/versions", null);
		assertEquals(reply.body, 200, reply.status);
		// Compared as parsed JSON so key order does not matter; the URI carries the configured /ln
		// base before /ims/v1/versions.
		assertEquals(JSONValue.parse("{\"method\":\"GET\",\"service\":\"ims_versions\",\"uri\":\"\\/ln\\/ims\\/v1\\/versions\"}"), JSONValue.parse(reply.body));
		assertTrue(reply.header("Content-Type").startsWith("application/json"));

		// A POST to a tenant path answers 201 and returns the posted body unchanged.
		reply = server.signed("POST", "/ims/v1/tenant1/message", "{\"document\":1}", "Content-Type", "application/json");
		assertEquals(201, reply.status);
		assertEquals("{\"document\":1}", reply.body);
		reply = server.signed("GET", "/ims/v2/discovery", null);
		assertEquals(200, reply.status);
		// For v2 the path itself is the service name and the URI keeps the version but has no /ln
		// base.
		assertEquals(JSONValue.parse("{\"method\":\"GET\",\"service\":\"\\/discovery\",\"uri\":\"\\/v2\\/discovery\"}"), JSONValue.parse(reply.body));
	}

	@Test
	public void requestChecks() throws Exception {
		Reply reply = server.request("GET", "/ims/ping", (String) null);
		assertEquals(401, reply.status);
		assertEquals("{\"status\":\"FAIL\",\"code\":401,\"errors\":[\"Missing 'Authorization' header\"]}", reply.body);
		// A signature computed for /ims/versions does not match a request to /ims/ping, so it
		// fails as an invalid signature.
		reply = server.request("GET", "/ims/ping", (String) null, "Authorization", server.oauth("GET", "/ims/versions"));
		assertEquals(401, reply.status);
		assertTrue(reply.body, reply.body.contains("Invalid signature"));

		reply = server.signed("GET", "/ims/v1/unknown", null);
		assertEquals(404, reply.status);
		// The unknown path is quoted in the message, and its quotes arrive escaped in the JSON
		// body.
		assertTrue(reply.body, reply.body.contains("Unknown IMS request: \\\"/v1/unknown\\\""));
		// version, tenant and API at most
		reply = server.signed("GET", "/ims/v1/tenant1/more/versions", null);
		assertEquals(400, reply.status);
		// Four segments after /ims give 400, and this body has a different layout from the JSON
		// status of the 401 cases.
		assertEquals("{ \"code\": 400, \"message\": \"Request (/v1/tenant1/more/versions) not in expected format\" }", reply.body);
	}

	@Test
	public void tenantFromPathOrHeader() throws Exception {
		// Tenant from the path and from the X-TenantId header, both with a header present or not;
		// each call must succeed.
		assertEquals(200, server.signed("GET", "/ims/v1/acme/versions", null, "X-TenantId", "other").status);
		assertEquals(200, server.signed("GET", "/ims/v1/versions", null, "X-TenantId", "other").status);
		assertEquals(200, server.signed("GET", "/ims/v1/INFOR/versions", null).status);
		Set<String> tenants = new HashSet<>();
		// The factory is read from the servlet context under the attribute name the servlet uses.
		for (PoolStatistics pool : ((ConnectionFactoryImpl) server.getContext().getAttribute("com.branerix.erpln.soap.connectionFactory"))
				.getPoolStatistics()) {
			tenants.add(pool.getTenant());
		}
		// The server is shared, so pools from the other tests may be in the set too; only the
		// presence of acme, other and the empty tenant is checked.
		assertTrue(tenants.toString(), tenants.contains("acme") && tenants.contains("other") && tenants.contains(""));
		// INFOR in the path does not give a pool of that name.
		assertFalse(tenants.contains("INFOR"));
	}
}
