package com.branerix.erpln.soap.servlet;

import com.branerix.erpln.c4ws.util.C4WSProperties;
import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Provides static methods for accessing servlet context attributes.
 */
public class ServletUtils {

	/**
	 * Set by init; every method below assumes init has run and throws a NullPointerException
	 * otherwise.
	 */
	private static ServletContext servletContext;

	private ServletUtils() {
		// don't instantiate
	}

	/**
	 * Initialize servlet context
	 * 
	 * @param context
	 *            the servlet context
	 */
	public static void init(ServletContext context) {
		servletContext = context;
	}

	/**
	 * Retrieve an input stream to a servlet resource at the given path.
	 * 
	 * @param path
	 *            the relative path of the resource
	 * @return the resource stream
	 */
	public static InputStream getServletResourceAsStream(String path) {
		return servletContext.getResourceAsStream(path);
	}

	/**
	 * Retrieve the servlet context.
	 * 
	 * @return the servlet context
	 */
	public static ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Retrieve the MIME type of the given file.
	 * 
	 * @param file
	 *            the file in question
	 * @return the MIME type
	 */
	public static String getMimeType(String file) {
		return servletContext.getMimeType(file);
	}

	/**
	 * Retrieve C4WS properties from the servlet context.
	 * 
	 * @return a {@code C4WSProperties} object
	 */
	public static C4WSProperties getC4WSProperties() {
		// Returns null when the attribute is missing or holds another type, instead of failing.
		Object manager = servletContext
				.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");

		if (manager instanceof C4WSPropertiesManager)
			return ((C4WSPropertiesManager) manager).getProperties();
		else
			return null;
	}

}
