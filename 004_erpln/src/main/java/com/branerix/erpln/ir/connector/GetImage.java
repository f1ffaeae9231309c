/*
 * Serves image files from an "image" subfolder of the data folder held in the servlet-context
 * attribute "com.branerix.erpln.ir.dataFolder", with the file chosen by the request's path info. A
 * request with no path info, a path info containing "../", or a file that does not exist gets 404.
 * A MIME type that fails ESAPI's header-value check gets 500. Otherwise the content type and
 * length are set and the file bytes are streamed to the response.
 */
package com.branerix.erpln.ir.connector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.Validator;

public class GetImage extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = ESAPI.getLogger(GetImage.class);
	private static Validator validator = ESAPI.validator();
	
	/**
	 * 
	 * This method is the service routine for fetching images.
	 * 
	 * @param request the HTTP request from the client
	 * @param response the HTTP response with the image file
	 * 
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ServletContext sc = getServletContext();
		String targetPath = (String) sc.getAttribute("com.branerix.erpln.ir.dataFolder");
		String pathInfo = request.getPathInfo();
		// For data folder "/data" and path info "/logo.png" this builds "/data/image/logo.png".
		String filename = targetPath + '/' + "image" + pathInfo;
		
		if (pathInfo == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (pathInfo.contains("../")) {
			// an attempt to get out of the current directory
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			logger.error(Logger.EVENT_FAILURE, IRMessage.ILLEGAL_CHARACTERS.getLogMessage(pathInfo));
			return;
		}
		
		File file = new File(filename);
		if (!file.exists()) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			logger.error(Logger.EVENT_FAILURE, String.format("Image file '%s' not found", filename));
			return;
		}
		
		String mimeType = sc.getMimeType(filename);
		// The container gives null for an unknown extension; null and values over 100 characters
		// both fail this check.
		if (!validator.isValidInput("MIME type", mimeType, "HTTPHeaderValue", 100, false, false)) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
			logger.error(Logger.EVENT_FAILURE, IRMessage.CANNOT_RETRIEVE_MIME_TYPE.getLogMessage(filename));
			return;
		}
		response.setContentType(mimeType);
		// Both headers must be set before the copy below writes and commits the response body.
		response.setContentLength((int) file.length());

		Files.copy(file.toPath(), response.getOutputStream());
	}
}
