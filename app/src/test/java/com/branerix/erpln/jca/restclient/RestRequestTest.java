/*
 * Sends a POST with a header and a body through RestRequest on the rule's connection and reads the
 * RestReply. The backend answers 201, echoes the body and content type, and sets location to the
 * request URI.
 */
package com.branerix.erpln.jca.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.jca.ErpStandInConnection;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

public class RestRequestTest {
    @Rule
    public ErpStandInConnection connection = new ErpStandInConnection();

    @Test
    public void givesStatusHeadersAndBody() throws Exception {
        RestRequest request = new RestRequest();
        request.setMethod("POST");
        request.setUri("/orders");
        request.addHeader("Content-Type", "application/xml");
        request.setRequestBody("<order/>".getBytes(StandardCharsets.UTF_8));
        RestReply reply = request.execute(connection.get());
        assertEquals(201, reply.getHTTPStatusCode());
        assertEquals("<order/>", new String(reply.getBody(), StandardCharsets.UTF_8));
        // Header names are looked up in lower case, and a missing header gives an empty list
        // rather than null.
        assertEquals("application/xml", reply.getHeaderValue("content-type").get(0));
        assertEquals("/orders", reply.getHeaderValue("location").get(0));
        assertTrue(reply.getHeaders().contains("location"));
        assertTrue(reply.getHeaderValue("x-none").isEmpty());
    }
}
