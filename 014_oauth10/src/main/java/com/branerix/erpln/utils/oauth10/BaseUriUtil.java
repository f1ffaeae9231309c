/*
 * Rebuilds the absolute URI a client requested as scheme, host, optional port and path, without
 * the query. It prefers the X-Forwarded-Proto and X-Forwarded-Host proxy headers over the
 * servlet's own values. Default ports are dropped the same way Authenticator does when it builds
 * its base URI.
 */
package com.branerix.erpln.utils.oauth10;

import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BaseUriUtil {

    private static final String X_FORWARDED_HOST = "X-Forwarded-Host";
    private static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";

    public static String getBaseUri(HttpServletRequest request) {
        String scheme = resolveHeaderValue(request.getHeader(X_FORWARDED_PROTO), request.getScheme());
        // The host falls back in this order: X-Forwarded-Host, then the Host header, then
        // serverName:serverPort.
        String rawHostAndPort = resolveHeaderValue(request.getHeader(X_FORWARDED_HOST),
            StringUtils.defaultString(request.getHeader("Host"), request.getServerName() + ":" + request.getServerPort()));
        // For example, "h:8443" splits into host "h" and port "8443", while a plain "h" gives an
        // empty port.
        String[] hostAndPort = rawHostAndPort.split(":");
        String port = hostAndPort.length == 1 ? "" : hostAndPort[1];

        StringBuilder baseUri = new StringBuilder();
        baseUri.append(scheme).append("://").append(hostAndPort[0]);
        // A port is appended only when it is non-default for the scheme, so "https" with "443" is
        // dropped and "http" with "8080" is kept.
        if(!port.isEmpty() && (!scheme.equals("http") || !port.equals("80")) &&
           (!scheme.equals("https") || !port.equals("443"))) {
           baseUri.append(':').append(port);    
        }
        baseUri.append(getOriginalRequestUri(request));
        return baseUri.toString();
    }

    private static String getOriginalRequestUri(HttpServletRequest request) {
        // After a RequestDispatcher forward, this attribute holds the URI the client actually
        // sent, whereas getRequestURI would return the forward target.
        Object forwardedUri = request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
        if(forwardedUri instanceof String) {
            return (String) forwardedUri;
        }

        return request.getRequestURI();
    }

    private static String resolveHeaderValue(String headerValue, String currentValue) {
        String value = StringUtils.isEmpty(headerValue) ? currentValue : headerValue;
        // Scheme and host are lowercased, so the comparisons with "http" and "https" above are not
        // affected by case.
        return value.toLowerCase(Locale.getDefault());
    }

    private BaseUriUtil() {}
}
