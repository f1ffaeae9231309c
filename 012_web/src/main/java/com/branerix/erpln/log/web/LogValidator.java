package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.io.IOException;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class LogValidator implements Validator {
    public boolean supports(Class aClass) {

        // the class we need to be able to validate must
        // equal the class that we need to pass in for it to be validated
        return aClass.equals(Log4jConfigurationManager.class);
    }


    public void validate(Object aCommand, Errors aErrors) {

        Log4jConfigurationManager l4jc = (Log4jConfigurationManager) aCommand;

        // validate logfileLocation
        // The filelocation-field can not be empty
        if (l4jc.getLogFileLocation().equals("")) {
            aErrors.rejectValue("logFileLocation", "1",
                    "Field is required");
        } else {
            // Does the file exist?
            String logFileLoc = l4jc.getLogFileLocation();
            File logFile = new File(logFileLoc);
            if (logFile.exists()) {
                // In case it exists it must end with '.log'
                // and it must be readable/writable
                if (!logFileLoc.endsWith(".log")) {
                        aErrors.rejectValue("logFileLocation", "1",
                                "Given 'Log file location' must end with the '.log' extension");
                } else if (!logFile.canRead()) {
                    aErrors.rejectValue("logFileLocation", "1",
                            "Given 'Log file location' can not be read");
                } else if (!logFile.canWrite()) {
                    aErrors.rejectValue("logFileLocation", "1",
                            "Given 'Log file location' is readOnly");
                }
            } else {
                // If it doesn't then there should be validated on the
                // writepermissions and the fileextension '*.log' must be
                // checked
                if (!logFileLoc.endsWith(".log")) {
                    aErrors.rejectValue("logFileLocation", "1",
                            "Given 'Log file location' must end with the '.log' extension");
                } else if (!logFile.isAbsolute()) {
                    aErrors.rejectValue("logFileLocation", "1",
                            "Absolute path is necessary for 'log file location'");
                } else {
                    try {
                        // The file will be created to test the location;
                        // when that succeeds the file is deleted again
                        if (logFile.createNewFile()) {
                            logFile.delete();
                        }
                    } catch (IOException ie) {
                        aErrors.rejectValue("logFileLocation", "1",
                                "Cannot write file at given location");
                    }
                }
            }
        }
        return;
    }
}
