/*
 * Builds servlet API objects from java.lang.reflect.Proxy, so tests can start and call servlets
 * without a container. config wraps a context backed by the caller's map. request gives a fixed
 * host, a session with id S1, and a body read from a byte array. Response records the status, the
 * content type and what was written. post chains these steps: init with a config over the given
 * attributes, service the request, and return the text written. Calls the proxies do not handle
 * fall to none, or to null in the config proxy.
 */
package com.branerix.erpln.ir.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Requests, responses and a servlet context for calling the connector's servlets in a test. */
final class ServletFakes {

    private ServletFakes() {
    }

    /** What a method the fakes don't answer returns: nothing, false or 0. */
    private static Object none(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == int.class || type == long.class ? 0 : null;
    }

    /** A servlet config whose context holds the attributes (its init parameters too) and answers the MIME type. */
    static ServletConfig config(Map<String, Object> attributes, String mimeType) {
        // The context reads and writes the caller's own map. Attributes a servlet sets during init
        // stay visible to the test and to later servlets that share the map. Init parameters and
        // attributes use the same lookup, so one key serves as both.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                        case "getInitParameter":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            // put hands back the previous value, but setAttribute is void, so the
                            // proxy discards it.
                            return attributes.put((String) args[0], args[1]);
                        case "getMimeType":
                            return mimeType;
                        case "getInitParameterNames":
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        default:
                            return none(method.getReturnType());
                    }
                });
        // getInitParameter is not handled here and returns null, so init values reach a servlet
        // only through the context map.
        return (ServletConfig) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServletContext":
                            return context;
                        case "getServletName":
                            return "test";
                        case "getInitParameterNames":
                            return Collections.emptyEnumeration();
                        default:
                            return null;
                    }
                });
    }

    /** A request with the path info and the body. */
    static HttpServletRequest request(String pathInfo, String body) {
        // With a null path info, the concatenation ends the URI with the text "null", while
        // getPathInfo still returns null.
        return request("/c4ws/image" + pathInfo, pathInfo, body);
    }

    /** A request to http://127.0.0.1:8080 with the URI, path info and body, in a new session. */
    static HttpServletRequest request(String requestUri, String pathInfo, String body) {
        // Each request gets its own session, which always reports id "S1" and says it is new; the
        // transfer tests expect S1 in their sessionID answers.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> "getId".equals(method.getName()) ? "S1"
                        : "isNew".equals(method.getName()) ? Boolean.TRUE : none(method.getReturnType()));
        // The body is encoded once, so getContentLength gives the byte count, not the char count:
        // "é" gives 2, not 1.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ServletInputStream stream = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // True once every byte has been read, and at once for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPathInfo":
                            return pathInfo;
                        case "getRequestURI":
                            return requestUri;
                        case "getScheme":
                            return "http";
                        case "getHeader":
                            return "Host".equals(args[0]) ? "127.0.0.1:8080" : null;
                        case "getSession":
                            return session;
                        case "getInputStream":
                            return stream;
                        case "getContentLength":
                            return bytes.length;
                        case "getMethod":
                            // HttpServlet.service dispatches on this, so every request sent
                            // through post reaches doPost; tests that need GET call doGet
                            // themselves.
                            return "POST";
                        case "getHeaderNames":
                        case "getParameterNames":
                        case "getAttributeNames":
                            return Collections.emptyEnumeration();
                        default:
                            return none(method.getReturnType());
                    }
                });
    }

    /** Posts the body to a servlet started with an empty context, and returns the text it answered. */
    static String post(HttpServlet servlet, String body) throws Exception {
        // Each call starts from a new empty map, so nothing a servlet stores in its context
        // survives to the next call.
        return post(servlet, new HashMap<String, Object>(), "/c4ws/x", body);
    }

    /** Posts the body to the URI of a servlet started with a context of these attributes. */
    static String post(HttpServlet servlet, Map<String, Object> attributes, String requestUri, String body)
            throws Exception {
        // No path info is given, so servlets that read only the URI and the body see getPathInfo
        // return null.
        return post(servlet, attributes, request(requestUri, null, body));
    }

    /** Posts the request to a servlet started with a context of these attributes. */
    static String post(HttpServlet servlet, Map<String, Object> attributes, HttpServletRequest request) throws Exception {
        // init runs before every service, so the servlet reads the context given here. Only text
        // written through getWriter is returned; bytes written to the output stream are not.
        servlet.init(config(attributes, null));
        Response response = new Response();
        servlet.service(request, response.proxy());
        return response.text.toString();
    }

    /** What a servlet answered. */
    static final class Response {
        /**
         * Starts at 200, so an answer that never sets a status reads as OK; setStatus and
         * sendError both overwrite it with their first argument.
         */
        int status = HttpServletResponse.SC_OK;
        String contentType;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Text and binary output are kept apart: getWriter feeds text, and getOutputStream feeds
         * bytes.
         */
        final StringWriter text = new StringWriter();

        HttpServletResponse proxy() {
            ServletOutputStream stream = new ServletOutputStream() {
                @Override
                public void write(int b) {
                    bytes.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }
            };
            return (HttpServletResponse) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(),
                    new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "setStatus":
                            case "sendError":
                                status = (Integer) args[0];
                                return null;
                            case "setContentType":
                                contentType = (String) args[0];
                                return null;
                            case "getOutputStream":
                                return stream;
                            case "getWriter":
                                // A new PrintWriter is made on each call, but all of them write
                                // into the same StringWriter. A PrintWriter built on a Writer adds
                                // no buffer of its own, so the text is there without a flush.
                                return new PrintWriter(text);
                            default:
                                return none(method.getReturnType());
                        }
                    });
        }
    }
}
