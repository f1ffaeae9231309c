package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class LogViewController extends SimpleFormController {

	private LogConfigurationController mLogConfiguration;

	private String mAbsolutePathLog4j;

	/**
	 * Sets the log configuration controller of this class
	 * 
	 * @param pLogConfiguration the log configuration controller
	 */
	public void setLogConfiguration(LogConfigurationController pLogConfiguration) {
		mLogConfiguration = pLogConfiguration;
	}

	/**
	 * Gets the log configuration controller of this class
	 * 
	 * @return the log configuration controller
	 */
	public LogConfigurationController getLogConfiguration() {
		return mLogConfiguration;
	}

	/**
	 * The constructor of the LogViewController class. Sets this class's form dependencies.
	 */
	public LogViewController() {
		setCommandName("logger");
		setCommandClass(LogViewData.class);
		setFormView("logview");
		setSuccessView("logcleansuccess");
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		mAbsolutePathLog4j = LogUtils.getLog4jPath(getServletContext());

		LogViewData mLogViewDataObj = new LogViewData();

		Logger log = Logger.getRootLogger();
		FileAppender file = (FileAppender) log.getAppender("FILE");

		if (file == null) {
			throw new Exception("Log4j.xml file not available or not complete.");
		}

		if (file.getFile() == null) {
			throw new Exception("log file nog found, maybe the log file is deleted.");
		}

		byte[] buffer;
		FileInputStream io = new FileInputStream(file.getFile());
		try {
			int length = io.available();
			buffer = new byte[length];
			io.read(buffer);
		} finally {
			io.close();
		}
		String content = new String(buffer);

		if (content.equals("")) {
			content = "There is currently no log data to display.";
		}

		String location = file.getFile();

		location = location.replace("\\", "/");
		location = location.replace("//", "/");

		mLogViewDataObj.setFileLocation(location);
		mLogViewDataObj.setLogText(content);

		return mLogViewDataObj;
	}

	protected void doSubmitAction(Object command) throws Exception {

		LogViewData loggerObject = (LogViewData) command;
		LogConfigurationController logConfiguration = getLogConfiguration();

		Log4jConfigurationManager logManager = new Log4jConfigurationManager(logConfiguration.getAdapterName(),
				mAbsolutePathLog4j);

		String orginalLocation = getAppenderFileLocation();
		File originalFile = new File(orginalLocation);
		File tempFile = File.createTempFile("temp", ".log");
		String tempLocation = tempFile.getAbsolutePath();
		tempLocation = tempLocation.replace("\\", "/");

		// Point logging at a temporary file so the original log file can be deleted
		logManager.setLogFileLocation(tempLocation);

		logManager.saveLog4jConfiguration();

		originalFile.delete();

		logManager.setLogFileLocation(orginalLocation);
		logManager.saveLog4jConfiguration();

		tempFile.delete();
	}

	/**
	 * Gets the location of the file written by the root logger's FILE appender.
	 * 
	 * @return the log file location
	 */
	private static String getAppenderFileLocation() throws Exception {
		FileAppender file = (FileAppender) Logger.getRootLogger().getAppender("FILE");
		if (file == null || file.getFile() == null) {
			throw new Exception("Log4j.xml file not available or not complete.");
		}
		return file.getFile().replace("\\", "/").replace("//", "/");
	}
}
