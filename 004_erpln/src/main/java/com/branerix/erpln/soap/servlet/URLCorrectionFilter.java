package com.branerix.erpln.soap.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Servlet filter that detects whether a request path is valid, which is the
 * case if it has at most two segments or its second segment is one of the
 * starting segments specified by the 'validStartSegments' filter init
 * parameter. Any other request is forwarded to a corrected path, unless that
 * path lies in WEB-INF or META-INF.
 */
public class URLCorrectionFilter implements Filter {

	public static class RequestPath {
		/**
		 * Order in which segments are rebuilt: /ctx/profile/services/name becomes
		 * /services/name/profile.
		 */
		private static int[] correctedSequence = new int[] { 2, 3, 1 };

		private String requestUri;
		private String[] pathSegments;
		private String correctedPathInfo;
		private boolean valid;

		public RequestPath(HttpServletRequest request) {
			requestUri = request.getRequestURI();
			// Empty tokens are dropped, so "/a//b/" gives ["a", "b"]; segment 0 is normally the
			// context.
			pathSegments = StringUtils.split(requestUri, '/');

			// Reads the static set filled by init, so validity depends on init having run.
			valid = pathSegments.length <= 2
					|| validStartSegments.contains(pathSegments[1]);

			if (!valid) {
				StringBuilder pathInfoBuilder = new StringBuilder();

				// Only a four-segment path with "services" third is reordered. Any other invalid
				// path drops its first two segments, e.g. /ctx/x/a/b becomes /a/b.
				if (pathSegments.length == 4
						&& pathSegments[2].equals("services"))
					for (int i : correctedSequence)
						pathInfoBuilder.append('/').append(pathSegments[i]);
				else
					for (int i = 2; i < pathSegments.length; i++)
						pathInfoBuilder.append('/').append(pathSegments[i]);

				correctedPathInfo = pathInfoBuilder.toString();
			}
		}

		public boolean isValid() {
			return valid;
		}

		public String getCorrectedPathInfo() {
			return correctedPathInfo;
		}

		/**
		 * Whether the corrected path, as the container resolves it (path parameters dropped,
		 * percent-decoded, dot segments removed, case ignored), lies in WEB-INF or META-INF, or
		 * above the context root: a forward is not held back by the container's protection of
		 * these folders.
		 */
		public boolean isProtected() throws UnsupportedEncodingException {
			String resolved = FilenameUtils.normalize(URLDecoder.decode(correctedPathInfo.replaceAll(";[^/]*", ""), "UTF-8"), true);
			return resolved == null || resolved.toUpperCase(Locale.ROOT).matches("/+(WEB|META)-INF(/.*)?");
		}
	}

	private static final Logger LOG = ESAPI
			.getLogger(URLCorrectionFilter.class);
	/**
	 * Static, so it is shared by every instance of the filter; each init adds to it and nothing
	 * removes entries.
	 */
	private static Set<String> validStartSegments = new HashSet<String>();

	/**
	 * Do nothing.
	 */
	@Override
	public void destroy() {
		// do nothing
	}

	/**
	 * Read the 'validStartSegments' filter init parameter.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String validSegments = filterConfig
				.getInitParameter("validStartSegments");

		if (validSegments != null) {
			// Split on whitespace, so the parameter is a blank-separated list.
			String[] segmentArray = StringUtils.split(validSegments);

			for (String segment : segmentArray)
				validStartSegments.add(segment);
		}
	}

	/**
	 * If the request to be filtered is not valid, it is forwarded to a
	 * corrected path; one that lies in WEB-INF or META-INF is not forwarded but
	 * passed on unchanged.
	 * 
	 * For example, the request URI
	 * 
	 * {@code /context/profile/services/name}
	 * 
	 * is forwarded to
	 * 
	 * {@code /services/name/profile}
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Requests that are not HTTP requests are always passed on unchanged.
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			RequestPath requestPath = new RequestPath(httpRequest);

			if (!requestPath.isValid() && !requestPath.isProtected()) {
				String correctedPath = requestPath.getCorrectedPathInfo();
				if (LOG.isDebugEnabled())
					LOG.debug(
							Logger.EVENT_UNSPECIFIED,
							String.format(
									"Using corrected pathInfo '%s' for request URI '%s'",
									correctedPath, httpRequest.getRequestURI()));

				// The path starts with '/', so it resolves against the context root. Returning
				// afterwards keeps the original request from also going down the chain.
				request.getRequestDispatcher(correctedPath).forward(request,
						response);
				return;
			}
		}

		chain.doFilter(request, response);
	}
}
