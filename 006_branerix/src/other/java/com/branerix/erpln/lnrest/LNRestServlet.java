/*
 * Relays each incoming HTTP request to an LN REST connection and copies the reply back. service
 * logs the request, makes sure an HTTP session exists, and builds a RestRequest from the method,
 * full URL, context path, HTTP version, buffered body and filtered headers. It then gets a
 * connection from ConnectionHelper using the connection-point request header and the request. When
 * no connection comes back, an error or challenge has already been written. Otherwise the reply
 * status, headers and body are copied to the servlet response. Resource failures become a 500
 * plain-text reply holding the chained exception messages.
 */
package com.branerix.erpln.lnrest;

import com.branerix.erpln.c4ws.util.ConnectionHelper;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.restclient.RestReply;
import com.branerix.erpln.jca.restclient.RestRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This servlet conveys REST calls to LN over an LN REST connection.
 * It handles header flows of both requests and replies, and bridges content bytes carried
 * both ways.
 * 
 *
 */
public class LNRestServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = ESAPI.getLogger(LNRestServlet.class);
	
	/**
	 * Lower-case names of request headers that are never forwarded. The set is filled once in init
	 * and only read afterwards, and passRequestHeader matches against it case-insensitively.
	 */
	private final Set<String> skipHeaders = new HashSet<String>();
	
	@Override
	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		// Authorization is not forwarded. Content-length and transfer-encoding are dropped because
		// the body is re-sent fully buffered with a recomputed Content-Length. The rest are
		// hop-by-hop headers that apply only to the client's own connection.
		skipHeaders.add("authorization");
		skipHeaders.add("content-length");
		skipHeaders.add("connection");
		skipHeaders.add("keep-alive");
		skipHeaders.add("proxy-authenticate");
		skipHeaders.add("proxy-authorization");
		skipHeaders.add("te");
		skipHeaders.add("trailer");
		skipHeaders.add("transfer-encoding");
		skipHeaders.add("upgrade");
		skipHeaders.add("expect");
    }

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(LOG.isInfoEnabled()) {
			logRequest(request);
		}
		
		// getSession() creates a session when none exists, so every relayed call runs with a
		// session, not only when debug logging is on.
		HttpSession session = request.getSession();
		if(LOG.isDebugEnabled()) {
			String id = session.getId();
			if(session.isNew()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, "Starting new HTTP session " + id);
			} else {
				LOG.debug(Logger.EVENT_UNSPECIFIED, "Using existing HTTP session " + id);
			}
		}

		// The request body is read before any connection is obtained, so it is consumed even when
		// authentication later fails.
		RestRequest jcaRequest = prepareRequest(request);
        
        ConnectionImpl connection = null;
		try {
			connection = getConnection(request, response);
			// A null connection means getConnection has already written a 401, a basic challenge
			// or a 500 reply, so nothing more is written here.
			if(connection != null) {
		        RestReply jcaReply = jcaRequest.execute(connection);
				// The connection is closed as soon as the reply arrives and then nulled, so the
				// finally block does not close it a second time. If execute throws, the finally
				// block closes it instead and ignores close errors.
				connection.close(); connection = null;
		        
				handleResponse(response, jcaReply);
			}
		} catch (ResourceException e) {
			LOG.error(Logger.EVENT_FAILURE, "LNRest call failed: " + e.getMessage(), e);
			String message = getExceptionMessages(e);
			sendErrorReply(response, 500, message);
		} finally {
			if(connection != null) {
				try { connection.close(); } catch (ResourceException e) { }
			}
		}
    }

	private RestRequest prepareRequest(HttpServletRequest request) throws IOException {
		RestRequest jcaRequest = new RestRequest();

		jcaRequest.setMethod(request.getMethod());
		
        StringBuffer uri = request.getRequestURL();
        if(request.getQueryString() != null) {
        	uri.append("?").append(request.getQueryString());
        }
        
        jcaRequest.setUri(uri.toString());
        
        jcaRequest.setContextPath(request.getContextPath() + request.getServletPath());
        
        String protocol = request.getProtocol();
        int index = protocol.indexOf('/');
        // Keeps the part of the protocol string after the slash; for example, HTTP/1.1 gives 1.1.
        String version = protocol.substring(index+1);
        jcaRequest.setHttpVersion(version);
        
        // Get content bytes if present.
        int contentLength = request.getContentLength();
		String transferEncoding = request.getHeader("Transfer-Encoding");
        // A body is read when a positive length is declared or a Transfer-Encoding header is
        // present, as with a chunked body whose length is reported as -1. In that case the buffer
        // starts at 4096 bytes and grows as needed.
        if(contentLength > 0 || transferEncoding != null) {
        	try(InputStream inputStream = request.getInputStream()) {
				try(ByteArrayOutputStream requestStream = new ByteArrayOutputStream((contentLength > 0) ? contentLength : 4 * 1024)) {
					IOUtils.copy(inputStream, requestStream);
					// contentLength now holds the number of bytes actually read, so a 2500-byte
					// chunked body leads to Content-Length: 2500 on the forwarded request.
					contentLength = requestStream.size();
					jcaRequest.setRequestBody(requestStream.toByteArray());
				}
			}
        }
        
        setRequestHeaders(request, jcaRequest, contentLength);
		return jcaRequest;
	}

	private void handleResponse(HttpServletResponse response, RestReply jcaReply) throws ResourceException, IOException {
		// Pass on the return code.
		response.setStatus(jcaReply.getHTTPStatusCode());
		
		// Store the content bytes to be sent.
        byte[] responseBody = jcaReply.getBody();
        // A null body counts as zero bytes, so no Content-Length is forced and the output stream
        // is never opened.
        int cnt = (responseBody != null) ? responseBody.length : 0;
        
        // Headers must be set before the body is written, because writing can commit the response
        // and later header changes would then be lost.
        setReplyHeaders(response, jcaReply, cnt);
        
        if(cnt > 0) {
        	try(OutputStream outputStream = response.getOutputStream()) {
				outputStream.write(responseBody);
			}
        }
	}

	private ConnectionImpl getConnection(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String connectionPoint = request.getHeader("X-Infor-LNserver");
		
		Connection connection = null;
		try {
			connection = ConnectionHelper.getLNRestConnection(connectionPoint, request);
		} catch (ConnectionHelper.OAuthValidationException ex) {
			// The reply text is built from the error code and message carried in the OAuth
			// exception's status, and the same text is logged.
			String message = String.format("OAuth validation failed with error code %d: %s", ex.getStatus().getErrorCode(), ex.getStatus().getErrorMessage());
			LOG.error(Logger.EVENT_FAILURE, message);
			sendErrorReply(response, 401, message);
		} catch (ConnectionHelper.BasicAuthenticationException ex) {
			// In case of basic auth exception; send a basic auth challenge.
			sendBasicAuthChallenge(response);
		} catch (ResourceException e) {
			LOG.error(Logger.EVENT_FAILURE, "getConnection failed", e);
			String message = getExceptionMessages(e);
			sendErrorReply(response, 500, message);
		}
		
		// The connection stays null after any caught failure; the cast relies on ConnectionHelper
		// returning ConnectionImpl instances.
		return (ConnectionImpl)connection;
	}

	private void setRequestHeaders(HttpServletRequest request, RestRequest jcaRequest, int contentLength) {
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			if(passRequestHeader(name)) {
				Enumeration<String> values = request.getHeaders(name);
				while(values.hasMoreElements()) {
					String value = values.nextElement();
					jcaRequest.addHeader(name, value);
				}
			}
		}
		// Only a positive length is added, so a request without a body carries no Content-Length,
		// since the client's own header was skipped.
		if(contentLength > 0) {
			jcaRequest.addHeader("Content-Length", String.valueOf(contentLength));
		}
	}
	
	private boolean passRequestHeader(String headerName) {
		return ! skipHeaders.contains(headerName.toLowerCase());
	}

	private void setReplyHeaders(HttpServletResponse response, RestReply jcaReply, int cnt) throws ResourceException {
		boolean hasContentType = false;
		boolean hasCacheControl = false;
		// Every reply header and value is copied unchanged, while the loop notes whether a content
		// type or caching header was among them.
		for(String name : jcaReply.getHeaders()) {
			List<String> values = jcaReply.getHeaderValue(name);
			for(String value : values) {
				response.addHeader(name, value);
			}
			if("content-type".equalsIgnoreCase(name)) {
				hasContentType = true;
			} else if("cache-control".equalsIgnoreCase(name) || "expires".equalsIgnoreCase(name)) {
				hasCacheControl = true;
			}
		}
		
		// Defaults apply only when the reply lacks them: a JSON content type, and a full no-cache
		// set unless the reply had either Cache-Control or Expires.
		if(! hasContentType) {
			response.setHeader("Content-Type", "application/json");
		}
		if(! hasCacheControl) {
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");
		}
		
		if(cnt > 0) {
			// setIntHeader replaces any Content-Length copied from the reply with the actual body
			// size.
			response.setIntHeader("Content-Length", cnt);
		}
	}

	private String getExceptionMessages(Throwable exception) {
		StringBuffer messages = new StringBuffer();
		Throwable ex = exception;
		// Follows the cause chain and stops when a throwable names itself as its cause. For
		// example, a ResourceException "call failed" caused by an IOException "timeout" yields
		// "call failed\ntimeout". Throwables without a message add nothing.
		while(ex != null) {
			if(ex.getMessage() != null) {
				if(messages.length() > 0) messages.append('\n');
				messages.append(ex.getMessage());
			}
			ex = (ex != ex.getCause()) ? ex.getCause() : null;
		}
		return messages.toString();
	}

	/**
	 * Sends an error reply to the client.
	 *
	 * @param response
	 * @param statusCode
	 *            HTTP status to set
	 * @param exceptionMessage
	 *            message to send as plain text
	 * @throws IOException
	 */
	private void sendErrorReply(HttpServletResponse response, int statusCode, String exceptionMessage) throws IOException {
		// The content type is set first, so it is in place before writing to the output stream
		// commits the response.
		response.setHeader("Content-Type", "text/plain; charset=utf-8");

		response.setStatus(statusCode);
		
		try (OutputStream out = response.getOutputStream()) {
			out.write(exceptionMessage.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Sends a basic authentication challenge to the client.
	 *
	 * @param response
	 */
	private void sendBasicAuthChallenge(HttpServletResponse response) {
		// Only the challenge header and the 401 status are set; no body is written.
		response.setHeader("WWW-Authenticate", "Basic realm=\"lnrest\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}
	
	private void logRequest(HttpServletRequest request) {
		StringBuffer logBuffer = new StringBuffer();
		
		StringBuffer url = request.getRequestURL();
		String query = request.getQueryString();
		if (query != null)
			url.append("?").append(query);

		logBuffer.append(request.getMethod() + ": " + url)
			.append("\n");
		
		// Only the first value of a multi-valued header is logged, because getHeader returns a
		// single value. Credential headers are logged as *** instead of their value.
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			// Credentials are not written to the log.
			String value = ("authorization".equalsIgnoreCase(name) || "proxy-authorization".equalsIgnoreCase(name))
					? "***" : request.getHeader(name);
			logBuffer.append("\tHeader " + name + ": " + value).append("\n");
		}
		
		LOG.info(Logger.EVENT_UNSPECIFIED, logBuffer.toString());
	}
	
}
