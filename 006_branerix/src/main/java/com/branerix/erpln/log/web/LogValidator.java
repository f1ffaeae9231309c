/*
 * Validates the three log settings a user submits on the configuration form and records each
 * problem as a field error on the Errors object. The log file location must be non-empty and end
 * in ".log". After placeholder expansion it must be usable on disk: an existing file must be
 * readable and writable, and a new path must be absolute and creatable. The maximum file size must
 * be an integer from 1 to 99999. The backup count, checked only when the size is positive, must be
 * an integer from 1 to 999.
 */
package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Service
public class LogValidator implements Validator {

    /**
     * These strings must match the bean property names of Log4jConfigurationManager, because
     * rejectValue binds each error to that property.
     */
    private static final String FIELD_LOG_FILE_LOCATION = "logFileLocation";
    private static final String FIELD_MAX_FILE_SIZE = "maxFileSize";
    private static final String FIELD_FILE_BACKUPS = "fileBackups";

    /**
     * One code is shared by every rejection, so the message text is the only thing that tells them
     * apart.
     */
    private static final String ERROR_CODE = "1";

	@Override
	public boolean supports(Class givenClass) {
	    // An exact class match, so subclasses are reported as unsupported.
	    return (givenClass.equals(Log4jConfigurationManager.class));
	}

	@Override
	public void validate(Object obj, Errors errors) {
		Log4jConfigurationManager givenData = (Log4jConfigurationManager) obj;

        {
            if (givenData.getLogFileLocation().equals("")) {
                errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Field is required");
            } else {
                String fileLocation = givenData.getLogFileLocation();
                // The suffix check is case-sensitive, and the checks below still run after it
                // fails, so one value can collect several errors.
                if (!fileLocation.endsWith(".log")) {
                    errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Given 'Log file location' must end with the '.log' extension");
                }

                // Placeholders are expanded from the JVM system properties first, so the file
                // checks look at the real target path.
                File file = new File(LogUtils.expandProperty(fileLocation, System.getProperties()));
                // A directory can get both "not a file" and a permission error. Writability is
                // tested only when the file is readable, so at most one permission error is added.
                if (file.exists()) {
                    if (!file.isFile()) {
                        errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Given 'Log file location' is not a file");
                    }
                    if (!file.canRead()) {
                        errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Given 'Log file location' can not be read");
                    } else if(!file.canWrite()) {
                        errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Given 'Log file location' is readOnly");
                    }
                } else if (!file.isAbsolute()) {
                    errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Absolute path is necessary for 'log file location'");
                } else {
                    try {
                        // Probes a missing absolute path by creating the file and then deleting
                        // it. A missing parent directory or a denied permission makes
                        // createNewFile throw, and that becomes the "Cannot write" error.
                        if (file.createNewFile()) {
                            Files.delete(file.toPath());
                        }
                    } catch (IOException e) {
                        errors.rejectValue(FIELD_LOG_FILE_LOCATION, ERROR_CODE, "Cannot write file at given location");
                    }
                }
            }
		}

		{
            String filesizeStr = givenData.getMaxFileSize();
            // A parse failure leaves filesize at 0, so input "abc" collects both "must be numeric"
            // and "at least 1".
            int filesize = 0;
            try {
                filesize = Integer.parseInt(filesizeStr);
            } catch (Exception e) {
                errors.rejectValue(FIELD_MAX_FILE_SIZE, ERROR_CODE, "The field must be numeric");
            }

            if (filesize > 99999) {
                errors.rejectValue(FIELD_MAX_FILE_SIZE, ERROR_CODE, "The file size cannot be more than 99999 (MB)");
            }

            if (filesize < 1) {
                errors.rejectValue(FIELD_MAX_FILE_SIZE, ERROR_CODE, "The file size must be at least 1 (MB)");
            }

            // A size that fails validation at zero or below skips the backup checks, so their
            // errors appear only once the size is positive.
            if (filesize > 0) {
                String backupsStr = givenData.getFileBackups();
                int backups = 0;
                try {
                    backups = Integer.parseInt(backupsStr);
                } catch (Exception e) {
                    errors.rejectValue(FIELD_FILE_BACKUPS, ERROR_CODE, "The field must be numeric");
                }

                if (backups > 999) {
                    errors.rejectValue(FIELD_FILE_BACKUPS, ERROR_CODE, "The number of backup files cannot be more than 999");
                }

                if (backups < 1) {
                    errors.rejectValue(FIELD_FILE_BACKUPS, ERROR_CODE, "The number of backup files must be at least 1");
                }
            }
		}
	}
}
