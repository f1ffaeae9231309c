package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * <p>
 * Form controller for the log4j configuration
 * </p>
 *
 */
public class LogConfigurationController extends SimpleFormController {

    private String mAdapterName = null;

    /**
     * <p>
     * default constructor
     * </p>
     */
    public LogConfigurationController() {
        super();
        setSessionForm(true);
        setCommandName("logger");
        setCommandClass(Log4jConfigurationManager.class);
        setValidator(new LogValidator());
        setFormView("logconfiguration");
        setSuccessView("logconfigurationsuccess");
    }

    public void setAdapterName(String aAdapterName){
       mAdapterName = aAdapterName;
    }

    public String getAdapterName(){
        return mAdapterName;
    }

    /**
     * <p>
     * setting up returning formData
     * </p>
     *
     * @param request
     *            HttpServletRequest
     *
     * @throws Exception
     */
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception {
        String configLocation = (String) request.getSession()
                .getServletContext().getInitParameter("log4jConfigLocation");
        String realPath = request.getSession().getServletContext().getRealPath(
                configLocation).replace("\\", "/");
        Log4jConfigurationManager l4jc = new Log4jConfigurationManager(mAdapterName, realPath);

        // If log file location contains the reserved word then the filepath will
        // be the C4Ws install directory + the default c4ws.log file

        if (l4jc.getLogFileLocation().indexOf("${c4ws}") != -1) {
            l4jc.setLogFileLocation(getServletContext().getRealPath(
                    "c4ws.log"));
        }
        return l4jc;
    }

    /**
     * <p>
     * setting new configuration properties in log4j.xml file
     * </p>
     *
     * @param command
     * @throws Exception
     */
    protected void doSubmitAction(Object command) throws Exception {
        Log4jConfigurationManager l4jc = (Log4jConfigurationManager)command;
        // to be sure that the file location contains '/'
        String fileLocation = l4jc.getLogFileLocation();
        if (fileLocation.contains("\\")){
            l4jc.setLogFileLocation(fileLocation.replace("\\", "/"));
        }
        l4jc.saveLog4jConfiguration();
    }
}
