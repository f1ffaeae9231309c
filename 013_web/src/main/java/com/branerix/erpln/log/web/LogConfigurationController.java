/*
 * Spring form controller that lets an adapter's log4j configuration be edited. A GET builds a
 * Log4jConfigurationManager from the log4j.xml path that LogUtils reads from the servlet context,
 * and shows its log file location with ${...} system-property references filled in. A POST gets
 * the same session-held object back, normalizes the location, pins two loggers to ERROR and saves
 * it.
 */
package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.SimpleFormController;

public class LogConfigurationController extends SimpleFormController {

	/**
	 * The name of the adapter whose log configuration is managed
	 */
	private String mAdapterName = null;

	/**
	 * Sets the adapter name of this class
	 * 
	 * @param pAdapterName the adapter name
	 */
	public void setAdapterName(String pAdapterName) {
		mAdapterName = pAdapterName;
	}

	/**
	 * Gets the adapter name of this class
	 * 
	 * @return the adapter name
	 */
	public String getAdapterName() {
		return mAdapterName;
	}

	/**
	 * The constructor of the LogConfigurationController class. Sets this class's form dependencies.
	 */
	public LogConfigurationController() {
		// Session form keeps the command object built in formBackingObject between GET and POST,
		// so doSubmitAction works on that same manager.
		setSessionForm(true);
		setCommandName("logger");
		setCommandClass(Log4jConfigurationManager.class);
		setValidator(new LogValidator());
		setFormView("logconfiguration");
		setSuccessView("logconfigurationsuccess");
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		String absolutePathLog4j = LogUtils.getLog4jPath(getServletContext());

		// mAdapterName comes from the setter and is passed through unchecked.
		Log4jConfigurationManager mLogConfigDataObj = new Log4jConfigurationManager(mAdapterName, absolutePathLog4j);

		String configLocation = mLogConfigDataObj.getLogFileLocation();
		if (configLocation.contains("${")) {
			mLogConfigDataObj.setLogFileLocation(expandProperties(configLocation));
		}
		return mLogConfigDataObj;
	}

	/**
	 * Groups are the text before the first "$", the property name inside the first ${...}, and the
	 * rest of the string.
	 */
	private static Pattern DOLLAR_PROPERTY_PATTERN = Pattern.compile("([^$]*)\\$\\{([^}]+)\\}(.*)");

	private String expandProperties(String fileLocation) {
		String path = fileLocation;
		Matcher matcher = DOLLAR_PROPERTY_PATTERN.matcher(path);
		// Each pass replaces one placeholder. For example, "${h}/logs/a.log" with h=/srv becomes
		// "/srv/logs/a.log", and an unset property becomes empty.
		while (matcher.matches()) { // any more properties?
			String propName = matcher.group(2);
			String propValue = System.getProperty(propName);
			path = matcher.group(1) + (propValue != null ? propValue : "") + matcher.group(3);
			matcher = DOLLAR_PROPERTY_PATTERN.matcher(path);
		}
		return path;
	}

	protected void doSubmitAction(Object command) throws Exception {
		Log4jConfigurationManager loggerObject = (Log4jConfigurationManager) command;
		String fileLocation = loggerObject.getLogFileLocation();
		// Backslashes become forward slashes before the location is saved.
		if (fileLocation.contains("\\")) {
			fileLocation = fileLocation.replace("\\", "/");
			loggerObject.setLogFileLocation(fileLocation);
		}

		// Applied on every save, replacing whatever levels the form held for these two loggers.
		loggerObject.setLogLevel("org.apache.jasper.servlet.JspServlet", "ERROR");
		loggerObject.setLogLevel("org.apache.axis", "ERROR");

		loggerObject.saveLog4jConfiguration();
	}
}
