/*
 * Forwards each HTTP request this servlet receives to an LN REST connection and relays the reply.
 * service logs the request, then prepareRequest copies the method, full URL, context path, HTTP
 * version, body and filtered headers into a RestRequest. getConnection opens the connection, the
 * request is executed on it, and handleResponse writes status, headers and body back. The
 * skipHeaders set is filled once in init and after that only read by every request. If
 * getConnection fails it has already written a 401 or 500 reply and returns null; a failure during
 * execution yields a 500 plain-text reply.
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
import java.net.HttpURLConnection;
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

public class LNRestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = ESAPI.getLogger(LNRestServlet.class);

	/**
	 * Holds lower-case names only; passRequestHeader lowercases each incoming name before the
	 * lookup, so matching ignores case.
	 */
	private final Set<String> skipHeaders = new HashSet<>();

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		// Content-Length is dropped here because setRequestHeaders adds it again from the byte
		// count actually read.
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
		// Remove 'expect' header otherwise "100-continue" will be included in
		// the headers sent to LN
		skipHeaders.add("expect");
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		if (LOG.isInfoEnabled()) {
			logRequest(request);
		}
		// Creates a session if the request has none, so the debug branch below can report it as
		// new.
		final HttpSession session = request.getSession();
		if (LOG.isDebugEnabled()) {
			final String id = session.getId();
			if (session.isNew()) {
				LOG.debug(Logger.EVENT_UNSPECIFIED, "Starting new HTTP session " + id);
			} else {
				LOG.debug(Logger.EVENT_UNSPECIFIED, "Using existing HTTP session " + id);
			}
		}
		// The body is read here, before any connection exists, so it is consumed even when
		// authentication later fails.
		final RestRequest jcaRequest = prepareRequest(request);
		ConnectionImpl connection = null;
		try {
			connection = getConnection(request, response);

			// A null connection means getConnection already wrote the error or challenge reply, so
			// nothing is executed or sent.
			if (connection != null) {
				final RestReply jcaReply = jcaRequest.execute(connection);
				// Closing and nulling right after execute keeps the finally block from closing a
				// second time; if execute throws, finally does the close instead.
				connection.close();
				connection = null;
				handleResponse(response, jcaReply);
			}
		} catch (final javax.resource.ResourceException e) {
			LOG.error(Logger.EVENT_FAILURE, "LNRest call failed: " + e.getMessage(), e);
			final String message = getExceptionMessages(e);
			sendErrorReply(response, HttpURLConnection.HTTP_INTERNAL_ERROR, message);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (final javax.resource.ResourceException e2) {
				}
			}
		}
	}

	private RestRequest prepareRequest(final HttpServletRequest request) throws IOException {
		final RestRequest jcaRequest = new RestRequest();
		jcaRequest.setMethod(request.getMethod());
		final StringBuffer uri = request.getRequestURL();
		if (request.getQueryString() != null) {
			uri.append("?").append(request.getQueryString());
		}
		jcaRequest.setUri(uri.toString());
		jcaRequest.setContextPath(request.getContextPath() + request.getServletPath());
		final String protocol = request.getProtocol();
		// "HTTP/1.1" yields "1.1"; with no slash, indexOf gives -1 and substring(0) keeps the
		// whole string.
		final int index = protocol.indexOf('/');
		final String version = protocol.substring(index + 1);
		jcaRequest.setHttpVersion(version);
		int contentLength = request.getContentLength();
		final String transferEncoding = request.getHeader("Transfer-Encoding");
		// getContentLength is -1 when the length is unknown, so a chunked body is detected through
		// Transfer-Encoding and buffered from a 4096-byte start. contentLength then becomes the
		// real size: a 10000-byte chunked body is forwarded with Content-Length 10000.
		if (contentLength > 0 || transferEncoding != null) {
			try (InputStream inputStream = request.getInputStream();
					ByteArrayOutputStream requestStream = new ByteArrayOutputStream(
							contentLength > 0 ? contentLength : 4096)) {
				IOUtils.copy(inputStream, requestStream);
				contentLength = requestStream.size();
				jcaRequest.setRequestBody(requestStream.toByteArray());
			}
		}
		setRequestHeaders(request, jcaRequest, contentLength);
		return jcaRequest;
	}

	private void handleResponse(final HttpServletResponse response, final RestReply jcaReply)
			throws javax.resource.ResourceException, IOException {
		// Set response status
		response.setStatus(jcaReply.getHTTPStatusCode());
		// Get response body
		final byte[] responseBody = jcaReply.getBody();
		// A null body counts as length zero, so no Content-Length is set and the output stream is
		// never opened.
		final int length = responseBody != null ? responseBody.length : 0;
		// Set headers
		setReplyHeaders(response, jcaReply, length);
		// Deliver body
		if (length > 0) {
			try (OutputStream outputStream = response.getOutputStream()) {
				outputStream.write(responseBody);
			}
		}
	}

	private ConnectionImpl getConnection(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		// The connection point comes from this request header and is passed on even when it is
		// absent.
		final String connectionPoint = request.getHeader("X-Infor-LNserver");
		Connection connection = null;
		try {
			connection = ConnectionHelper.getLNRestConnection(connectionPoint, request);
		} catch (ConnectionHelper.OAuthValidationException ex) {
			String message = String.format("OAuth validation failed with error code %d: %s",
					ex.getStatus().getErrorCode(), ex.getStatus().getErrorMessage());
			LOG.error(Logger.EVENT_FAILURE, message);
			// Each catch writes the reply itself and leaves connection null, which tells service
			// to stop.
			sendErrorReply(response, HttpURLConnection.HTTP_UNAUTHORIZED, message);
		} catch (ConnectionHelper.BasicAuthenticationException ex) {
			sendBasicAuthChallenge(response);
		} catch (final javax.resource.ResourceException e) {
			LOG.error(Logger.EVENT_FAILURE, "getConnection failed", e);
			final String message = getExceptionMessages(e);
			sendErrorReply(response, HttpURLConnection.HTTP_INTERNAL_ERROR, message);
		}
		return (ConnectionImpl) connection;
	}

	private void setRequestHeaders(final HttpServletRequest request, final RestRequest jcaRequest,
			final int contentLength) {
		final Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			final String name = headerNames.nextElement();
			if (passRequestHeader(name)) {
				final Enumeration<String> values = request.getHeaders(name);
				while (values.hasMoreElements()) {
					final String value = values.nextElement();
					jcaRequest.addHeader(name, value);
				}
			}
		}
		if (contentLength > 0) {
			jcaRequest.addHeader("Content-Length", String.valueOf(contentLength));
		}
	}

	private boolean passRequestHeader(final String headerName) {
		return !skipHeaders.contains(headerName.toLowerCase());
	}

	private void setReplyHeaders(final HttpServletResponse response, final RestReply jcaReply, final int length)
			throws javax.resource.ResourceException {
		boolean hasContentType = false;
		boolean hasCacheControl = false;
		// addHeader keeps every value of a multi-valued reply header rather than only the last.
		for (final String name : jcaReply.getHeaders()) {
			final List<String> values = jcaReply.getHeaderValue(name);
			for (final String value : values) {
				response.addHeader(name, value);
			}
			// These comparisons ignore case, so header names in any case set the flags.
			if ("content-type".equalsIgnoreCase(name)) {
				hasContentType = true;
			} else if ("cache-control".equalsIgnoreCase(name) || "expires".equalsIgnoreCase(name)) {
				hasCacheControl = true;
			}
		}
		// Defaults apply only when the reply lacked them: JSON content type, and caching disabled
		// unless Cache-Control or Expires came back.
		if (!hasContentType) {
			response.setHeader("Content-Type", "application/json");
		}
		if (!hasCacheControl) {
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");
		}
		if (length > 0) {
			// setIntHeader replaces any Content-Length copied from the reply with the actual body
			// length.
			response.setIntHeader("Content-Length", length);
		}
	}

	private String getExceptionMessages(final Throwable exception) {
		final StringBuffer messages = new StringBuffer();
		// Joins the non-null messages down the cause chain with newlines, stopping at a null or
		// self-referencing cause; e.g. "call failed" caused by "timeout" gives "call
		// failed\ntimeout".
		for (Throwable ex = exception; ex != null; ex = ex != ex.getCause() ? ex.getCause() : null) {
			if (ex.getMessage() != null) {
				if (messages.length() > 0) {
					messages.append('\n');
				}
				messages.append(ex.getMessage());
			}
		}
		return messages.toString();
	}

	private void sendErrorReply(final HttpServletResponse response, final int status, final String message)
			throws IOException {
		// Headers and status are set before writing, because the first write can commit the
		// response.
		response.setHeader("Content-Type", "text/plain; charset=utf-8");
		response.setStatus(status);
		try (OutputStream out = response.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sendBasicAuthChallenge(final HttpServletResponse response) {
		// The 401 carries no body; the header asks the client to retry with Basic credentials.
		response.setHeader("WWW-Authenticate", "Basic realm=\"lnrest\"");
		response.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED);
	}

	private void logRequest(final HttpServletRequest request) {
		final StringBuffer logBuffer = new StringBuffer();
		final StringBuffer url = request.getRequestURL();
		final String query = request.getQueryString();
		if (query != null) {
			url.append("?").append(query);
		}
		logBuffer.append(request.getMethod() + ": " + url).append("\n");
		final Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			final String name = headerNames.nextElement();
			// Credentials are masked so they do not end up in the log
			final String value = "authorization".equalsIgnoreCase(name) || "proxy-authorization".equalsIgnoreCase(name)
					? "***"
					: request.getHeader(name);
			logBuffer.append("\tHeader " + name + ": " + value).append("\n");
		}
		LOG.info(Logger.EVENT_UNSPECIFIED, logBuffer.toString());
	}
}
