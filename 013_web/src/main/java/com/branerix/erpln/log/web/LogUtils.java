package com.branerix.erpln.log.web;

import java.io.File;
import java.net.URI;

import javax.servlet.ServletContext;

/**
 * Utility class for the log (administration). Just some methods called from multiple components.
 *
 */
public class LogUtils {
	
	/**
	 * Gets the absolute path to the log4j.xml on which the running application is configured for logging, retrieved from the servlet context.
	 * 
	 * @param servletContext pointer to the servlet context.
	 * @return absolute path to log4j.
	 */
	public static String getLog4jPath(ServletContext servletContext) {
		String log4jLocation = (String) servletContext.getAttribute(
				"log4jConfigLocation");
		String absolutePathLog4j;
		try {
			absolutePathLog4j = new File(new URI(log4jLocation)).getAbsolutePath();
		} catch (Exception ex) { /* All exceptions are handled the same way (throw IAE). */
			throw new IllegalArgumentException("Invalid value for attribute 'log4jConfigLocation': " + ex.getMessage());
		}
		return absolutePathLog4j.replace("\\", "/");
	}
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private LogUtils() {
	}
}
