/*
 * Unit tests of LogValidator on a Log4jConfigurationManager built from the same template config
 * that LogAdminTest uses. Each check sets one field, validates the whole manager and compares the
 * default messages of that field's errors in order. The tests cover the location rules, the size
 * and backup bounds, and the case where backups are not checked.
 */
package com.branerix.erpln.log.web;

import static org.junit.Assert.assertEquals;

import com.branerix.erpln.log.Log4jConfigurationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;

public class LogValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Log4jConfigurationManager logger;
    private String logDir;

    @Before
    public void setUp() throws Exception {
        // Unlike LogAdminTest, the path keeps its native separators.
        logDir = tmp.getRoot().getAbsolutePath();
        logger = new Log4jConfigurationManager(LogAdminTest.configFromTemplate(tmp.getRoot(), logDir).getPath());
    }

    /** The messages for one field after validating the current values. */
    private List<String> messages(String field) {
        // Each call uses a new binding result, so errors from earlier checks do not pile up.
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(logger, "logger");
        new LogValidator().validate(logger, errors);
        List<String> result = new ArrayList<>();
        for (FieldError error : errors.getFieldErrors(field)) {
            result.add(error.getDefaultMessage());
        }
        return result;
    }

    private List<String> location(String location) {
        logger.setLogFileLocation(location);
        return messages("logFileLocation");
    }

    @Test
    public void logFileLocationRules() throws Exception {
        assertEquals(Arrays.asList(), location(logDir + "/c4ws.log"));
        // A log4j system property lookup is accepted even though the text is not literally an
        // absolute path.
        assertEquals(Arrays.asList(), location("${sys:java.io.tmpdir}/c4ws.log"));
        assertEquals(Arrays.asList("Field is required"), location(""));
        assertEquals(Arrays.asList("Given 'Log file location' must end with the '.log' extension"), location(logDir + "/c4ws.txt"));
        // The name ends in .log, so it passes the extension rule and fails only because it is a
        // folder.
        tmp.newFolder("folder.log");
        assertEquals(Arrays.asList("Given 'Log file location' is not a file"), location(logDir + "/folder.log"));
        assertEquals(Arrays.asList("Absolute path is necessary for 'log file location'"), location("logs/c4ws.log"));
        assertEquals(Arrays.asList("Cannot write file at given location"), location(logDir + "/missing/c4ws.log"));
        // Checking writability must not leave a file behind.
        assertEquals(false, new File(logDir, "c4ws.log").exists());
    }

    @Test
    public void maxFileSizeRules() {
        logger.setMaxFileSize("abc");
        // Text that is not a number gets both the numeric message and the minimum message.
        assertEquals(Arrays.asList("The field must be numeric", "The file size must be at least 1 (MB)"), messages("maxFileSize"));
        logger.setMaxFileSize("100000");
        assertEquals(Arrays.asList("The file size cannot be more than 99999 (MB)"), messages("maxFileSize"));
        logger.setMaxFileSize("99999");
        // 99999 is the inclusive upper bound; one more is rejected.
        assertEquals(Arrays.asList(), messages("maxFileSize"));
    }

    @Test
    public void fileBackupsRules() {
        logger.setFileBackups("x");
        assertEquals(Arrays.asList("The field must be numeric", "The number of backup files must be at least 1"), messages("fileBackups"));
        logger.setFileBackups("1000");
        assertEquals(Arrays.asList("The number of backup files cannot be more than 999"), messages("fileBackups"));
        logger.setFileBackups("999");
        assertEquals(Arrays.asList(), messages("fileBackups"));
        // backups are only checked when the file size is valid
        logger.setFileBackups("0");
        logger.setMaxFileSize("0");
        // With the size invalid (0), the backup count 0 gets no message at all.
        assertEquals(Arrays.asList(), messages("fileBackups"));
    }
}
