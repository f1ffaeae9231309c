/*
 * Static helpers used by both log controllers. One resolves the log4j configuration file from a
 * servlet context attribute. The other expands ${...} placeholders in the configured log file
 * location.
 */
package com.branerix.erpln.log.web;

import java.io.File;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

public class LogUtils {

    public static String getLog4jPath(ServletContext servletContext) {
        String log4jLocation = (String) servletContext.getAttribute("log4jConfigLocation");
        final String absolutePathLog4j;
        try {
            // The attribute must hold an absolute file: URI. A null, malformed or non-file value
            // throws, and the catch rethrows it as IllegalArgumentException carrying the cause's
            // message.
            absolutePathLog4j = new File(new URI(log4jLocation)).getAbsolutePath();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid value for attribute 'log4jConfigLocation': " + ex.getMessage());
        }
        // Normalize the path to use forward slash separators.
        return absolutePathLog4j.replace("\\", "/");
    }

    /**
     * Group 1 is the text before the first '$', group 2 the name inside the braces and group 3
     * everything after the closing brace.
     */
    private static final Pattern DOLLAR_PROPERTY_PATTERN = Pattern.compile("([^$]*)\\$\\{([^}]+)\\}(.*)");

    public static String expandProperty(String fileLocation, Properties properties) {
        String path = fileLocation;
        Matcher matcher = DOLLAR_PROPERTY_PATTERN.matcher(path);
        // Replaces one placeholder per pass until none match, for example
        // "${sys:catalina.base}/logs/a.log" with catalina.base=/opt/t becomes "/opt/t/logs/a.log".
        // An unknown name expands to an empty string. A '$' that does not start a placeholder and
        // comes before one stops matching, so the rest is returned unexpanded.
        while (matcher.matches()) {
            String propName = matcher.group(2).replace("sys:", "");
            String propValue = properties.getProperty(propName);
            path = matcher.group(1) + (propValue != null ? propValue : "") + matcher.group(3);
            matcher = DOLLAR_PROPERTY_PATTERN.matcher(path);
        }
        return path;
    }

    private LogUtils() {}
}
