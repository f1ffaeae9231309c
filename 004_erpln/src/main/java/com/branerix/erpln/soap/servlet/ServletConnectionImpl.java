/*
 * Wraps one servlet request and response pair as a JAX-WS HTTP connection. Request headers are
 * copied lazily into a cached map, while the response status and headers are stored and then
 * applied to the servlet response. The status is written again just before the body stream is
 * opened. Annotated getters are exposed as named properties through a map parsed once per class.
 * The object is also its own context delegate, answering principal, role and address queries from
 * the servlet request and the adapter's owner.
 */
package com.branerix.erpln.soap.servlet;

import com.sun.istack.NotNull;
import com.sun.xml.ws.api.PropertySet;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WebServiceContextDelegate;
import com.sun.xml.ws.resources.WsservletMessages;
import com.sun.xml.ws.transport.Headers;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.WSHTTPConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceException;

/**
 * {@link WSHTTPConnection} for servlets.
 *
 */
public final class ServletConnectionImpl extends WSHTTPConnection implements WebServiceContextDelegate {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext context;
    /**
     * Zero means no status has been set; setResponseHeaders skips applying the status in that
     * case.
     */
    private int status;
    private Headers requestHeaders;
    private final HttpAdapter adapter;
    private Map<String, List<String>> responseHeaders;

    public ServletConnectionImpl(@NotNull HttpAdapter adapter, ServletContext context, HttpServletRequest request, HttpServletResponse response) {
        this.adapter = adapter;
        this.context = context;
        this.request = request;
        this.response = response;
    }

    /**
     * Both property names resolve to this same getter, so either key in a property lookup yields
     * the same map.
     */
    @PropertySet.Property({
        "javax.xml.ws.http.request.headers",
        "com.sun.xml.ws.api.message.packet.inbound.transport.headers"
    })
    @NotNull
    public Map<String, List<String>> getRequestHeaders() {
        // Built on the first call and cached afterwards. getHeader returns only the first value of
        // a header, so each pass of the enumeration adds one value to that name's list.
        if (requestHeaders == null) {
            requestHeaders = new Headers();
            for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
                String headerName = (String) e.nextElement();
                String headerValue = request.getHeader(headerName);
                List<String> l = requestHeaders.get(headerName);
                if (l == null) {
                    l = new ArrayList<String>();
                    requestHeaders.put(headerName, l);
                }
                l.add(headerValue);
            }
        }

        return requestHeaders;
    }

    public void setResponseHeaders(Map<String, List<String>> headers) {
        this.responseHeaders = headers;
        // A null map is stored as-is and leaves the servlet response untouched.
        if (headers==null)
            return; // nothing to do

        // apply headers
        if(status!=0) {
            response.setStatus(status);
        }
        response.reset();
        for( Map.Entry<String,List<String>> entry : headers.entrySet() ) {
            String name = entry.getKey();
            // Let WSHttpConnection do it
            if(name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Length")) {
                continue;
            }
            List<String> values = entry.getValue();
            // addHeader rather than setHeader, so a name with several values emits one header line
            // per value.
            for( String value : values )
                response.addHeader(name,value);
        }
    }

    @PropertySet.Property({
        "javax.xml.ws.http.response.headers",
        "com.sun.xml.ws.api.message.packet.outbound.transport.headers"
    })
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @PropertySet.Property("javax.xml.ws.http.response.code")
    public int getStatus() {
        return status;
    }

    public void setContentTypeResponseHeader(@NotNull String value) {
        response.setContentType(value);
    }

    @NotNull
    public InputStream getInput() throws IOException {
        return request.getInputStream();
    }

    @NotNull
    public OutputStream getOutput() throws IOException {
        // The stored status is applied here, immediately before the body stream is obtained. This
        // means setStatus must be called before getOutput for the code to reach the client.
        response.setStatus(status);
        return response.getOutputStream();
    }

    @NotNull
    public WebServiceContextDelegate getWebServiceContextDelegate() {
        // Returning itself routes principal, role and endpoint-address queries to the methods
        // below, which read the servlet request.
        return this;
    }

    public Principal getUserPrincipal(Packet request) {
        return this.request.getUserPrincipal();
    }

    public boolean isUserInRole(Packet request, String role) {
        return this.request.isUserInRole(role);
    }

    @NotNull
    public String getEPRAddress(Packet request, WSEndpoint endpoint) {
        String address = ServletAdapter.getBaseAddress(this.request);
        // The owner's resolver maps the endpoint's service name and port local name to a full
        // address built on the request's base address. A null result means no address is known for
        // that port.
        String portAddress = adapter.owner.createPortAddressResolver(address).getAddressFor(endpoint.getServiceName(),endpoint.getPortName().getLocalPart());
        if(portAddress==null) {
            throw new WebServiceException(WsservletMessages.SERVLET_NO_ADDRESS_AVAILABLE(endpoint.getPortName()));
        }
        return portAddress;
    }

    @Override
    @NotNull
    public String getBaseAddress() {
        return ServletAdapter.getBaseAddress(getRequest());
    }

    public String getWSDLAddress(@NotNull Packet request, @NotNull WSEndpoint endpoint) {
        String eprAddress = getEPRAddress(request, endpoint);
        // The WSDL address is the EPR address with "?wsdl" appended, but only when the endpoint
        // has a port model; otherwise the result is null. The EPR lookup runs first, so it can
        // still throw.
        if(adapter.getEndpoint().getPort()!=null)
            return eprAddress+"?wsdl";
        return null;
    }

    /**
     * @see javax.xml.ws.handler.MessageContext#HTTP_REQUEST_METHOD
     */
    @PropertySet.Property("javax.xml.ws.http.request.method")
    @NotNull
    public String getRequestMethod() {
        return request.getMethod();
    }

    /**
     * @see javax.xml.ws.handler.MessageContext#QUERY_STRING
     */
    @PropertySet.Property("javax.xml.ws.http.request.querystring")
    public String getQueryString() {
        return request.getQueryString();
    }

    /**
     * @see javax.xml.ws.handler.MessageContext#PATH_INFO
     */
    @PropertySet.Property("javax.xml.ws.http.request.pathinfo")
    @NotNull
    public String getPathInfo() {
        return request.getPathInfo();
    }

    protected PropertyMap getPropertyMap() {
        // Returns the class-wide map that the static block below builds from the Property
        // annotations, so lookups by name reach the annotated getters.
        return model;
    }

    private static final PropertySet.PropertyMap model;


    @PropertySet.Property("javax.xml.ws.servlet.context")
    public ServletContext getContext() {
        return context;
    }

    @PropertySet.Property("javax.xml.ws.servlet.response")
    public HttpServletResponse getResponse() {
        return response;
    }

    @PropertySet.Property("javax.xml.ws.servlet.request")
    public HttpServletRequest getRequest() {
        return request;
    }

    public boolean isSecure() {
        // An exact, case-sensitive comparison: only the scheme string "https" counts as secure.
        return request.getScheme().equals("https");
    }

    static {
        // Parses the annotations once, when the class loads, so every instance shares one property
        // map.
        model = parse(ServletConnectionImpl.class);
    }

    public String getRequestHeader(String headerName) {
        return request.getHeader(headerName);
    }

    public String getProtocol() {
        return request.getProtocol();
    }

    /**
     * The name of the endpoint (in sun-jaxws.xml) that serves this connection.
     */
    public String getServiceName() {
        // The cast requires the adapter passed to the constructor to be a ServletAdapter. The
        // constructor accepts any HttpAdapter, so another type fails here with ClassCastException.
        return ((ServletAdapter) adapter).getName();
    }

    public void setContentLengthResponseHeader(int value) {
        // Writes Content-Length directly, which is why setResponseHeaders skips that header.
        response.setContentLength(value);
    }
}
