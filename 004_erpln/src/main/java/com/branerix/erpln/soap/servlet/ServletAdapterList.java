/*
 * Supplies the per-endpoint factory step that the inherited adapter list calls, creating servlet
 * adapters that receive this list as their owner.
 */
package com.branerix.erpln.soap.servlet;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.HttpAdapterList;

/**
 * {@link HttpAdapterList} for servlet container.
 */
public class ServletAdapterList
    extends HttpAdapterList<ServletAdapter> {
    @Override
    protected ServletAdapter createHttpAdapter(String name, String urlPattern, WSEndpoint<?> endpoint) {
        return new ServletAdapter(name, urlPattern, endpoint, this);
    }
}
