package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * <P>
 * Form controller for viewing and cleaning the log file
 * </P>
 *
 */
public class LogViewController extends SimpleFormController {

    private LogConfigurationController mLogConfiguration;

    private String mAbsolutePathLog4j;

    /**
     * <P>
     * default constructor
     * </p>
     */
    public LogViewController() {
        super();
        setCommandName("logger");
        setCommandClass(LogViewData.class);
        setFormView("logview");
        setSuccessView("logcleansuccess");
    }

    public void setLogConfiguration(LogConfigurationController aLogConfiguration){
        mLogConfiguration = aLogConfiguration;
    }

    public LogConfigurationController getLogConfiguration(){
        return mLogConfiguration;
    }

    /**
     * <P>
     * setting up returning LogViewData formBackingObject
     * </p>
     *
     * @param request
     * @return the LogViewData with the log file location and its content
     * @throws Exception
     */
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception {

        String configLocation = (String) request.getSession().getServletContext().getInitParameter("log4jConfigLocation");
        mAbsolutePathLog4j = request.getSession().getServletContext().getRealPath(configLocation).replace("\\", "/");
        LogViewData lvd = new LogViewData();
        FileAppender fileAppender = (FileAppender) Logger.getRootLogger()
                .getAppender("FILE");

        if (fileAppender == null) {
            throw new Exception(
            "Log4j.xml file not available or not complete.");
        } else if (fileAppender.getFile() == null){
            throw new Exception(
            "log file nog found, maybe the log file is deleted.");
        }
        FileInputStream in = new FileInputStream(fileAppender.getFile());

        byte[] data;
        try {
            data = new byte[in.available()];
            in.read(data);
        } finally {
            in.close();
        }

        String logData = new String(data);

        if (logData.equals("")) {
            logData = "There is currently no log data to display.";
        }

        lvd.setFileLocation(fileAppender.getFile().replace("\\", "/").replace("//", "/"));
        lvd.setLogText(logData);

        return lvd;
    }

    /**
     * <P>
     * Deleting the old log file while log4j temporarily writes to another file
     * </p>
     *
     * @param aCommand
     * @throws Exception
     */
    protected void doSubmitAction(Object aCommand) throws Exception {
        LogViewData lvd = (LogViewData) aCommand;
        LogConfigurationController logConfig = getLogConfiguration();
        Log4jConfigurationManager l4j = new Log4jConfigurationManager(logConfig.getAdapterName(), mAbsolutePathLog4j );

        FileAppender fileAppender = (FileAppender) Logger.getRootLogger()
                .getAppender("FILE");

        if (fileAppender == null) {
            throw new Exception(
            "Log4j.xml file not available or not complete.");
        } else if (fileAppender.getFile() == null){
            throw new Exception(
            "log file nog found, maybe the log file is deleted.");
        }
        String orgLogfile = fileAppender.getFile().replace("\\", "/").replace("//", "/");

        // FileHandller and TemporaryFile(and its name) the log4j.xml will be changed with
        //  the temporaryname, because the file with the orginal-name can't be deleted
        File file = new File(orgLogfile);
        File tmpFile = File.createTempFile("temp", ".log");

        // setting temporary name in log4j.xml-file
        l4j.setLogFileLocation(tmpFile.getAbsolutePath().replace("\\", "/"));
        l4j.saveLog4jConfiguration();
        // deleting the file with the original name
        file.delete();

        // changing back to the original-name in log4j.xml file
        l4j.setLogFileLocation(orgLogfile);
        l4j.saveLog4jConfiguration();
        // deleting the temporary-file out of the system
        tmpFile.delete();

    }

}
