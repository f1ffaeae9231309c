/*
 * Calls the version servlet directly with an empty context and checks that it answers the
 * plain-text body "Version:1.0.0".
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class GetVersionTest {

    @Test
    public void answersTheVersionOfTheWebServices() throws Exception {
        GetVersion servlet = new GetVersion();
        // No attributes and no MIME type are given, so the answer cannot come from the context.
        servlet.init(ServletFakes.config(new HashMap<String, Object>(), null));
        ServletFakes.Response response = new ServletFakes.Response();
        servlet.doGet(ServletFakes.request("/version", ""), response.proxy());
        assertEquals("text/plain", response.contentType);
        assertEquals("Version:1.0.0", response.text.toString());
    }
}
