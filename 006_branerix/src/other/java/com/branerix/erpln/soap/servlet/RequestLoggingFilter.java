/*
 * Servlet filter that puts the tenant request header into the Log4j ThreadContext under "tenant"
 * while the rest of the chain runs. Log lines written during the request can then carry the
 * tenant. The key is removed in a finally block, so a pooled thread does not carry one request's
 * tenant into the next request.
 */
package com.branerix.erpln.soap.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public class RequestLoggingFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
        // Non-HTTP requests have no headers to read and pass through unchanged.
        if (request instanceof HttpServletRequest) {
            threadContextInject((HttpServletRequest) request, "X-Infor-TenantId", "tenant");
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Removed even when no header was set, which also clears any "tenant" value left on
            // this thread earlier.
            ThreadContext.remove("tenant");
        }
    }

    private static void threadContextInject(HttpServletRequest request, String headerName, String logKey) {
        String value = request.getHeader(headerName);
        // When the header is absent, nothing is put, so the context is left as it was.
        if (value != null) {
            ThreadContext.put(logKey, value);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No need for initialization
    }

    @Override
    public void destroy() {
        // No need to handle destroy event
    }

}
