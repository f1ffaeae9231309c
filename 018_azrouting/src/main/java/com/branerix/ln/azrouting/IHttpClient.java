/*
 * Declares the HTTP GET call used for health checks and tenant AZ lookups.
 */
package com.branerix.ln.azrouting;

import java.util.Map;

/**
 * HTTP interface definition.
 */
public interface IHttpClient {

    HttpResponse doGet(String url, Map<String, String> headers);
}
