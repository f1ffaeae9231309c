/*
 * Tests the log admin web UI through MockMvc on its Spring context. Before each test a fresh
 * log4j.xml is made from the template in a temporary folder, and its URI is stored as the servlet
 * context attribute log4jConfigLocation before ServletUtils.init runs. The tests send GET and POST
 * requests to /logconfig.htm and GET requests to /logview.htm, then check the view names, the
 * model objects and the saved file. DirtiesContext rebuilds the context after each test, and
 * tearDown calls ServletUtils.init with null.
 */
package com.branerix.erpln.log.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.branerix.erpln.log.Log4jConfigurationManager;
import com.branerix.erpln.soap.servlet.ServletUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The log admin UI through its own Spring context, on a configuration made from the listener's
 * template the way the listener makes it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("../004_erpln/src/main/webapp")
@ContextConfiguration("file:../004_erpln/src/main/webapp/WEB-INF/logconfig-servlet.xml")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public class LogAdminTest {

    /**
     * Holds both the config file and the log directory, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Autowired
    private WebApplicationContext wac;

    /**
     * The web app context's own servlet context; setUp puts the config location on it, and one
     * test removes it again.
     */
    @Autowired
    private MockServletContext servletContext;

    private MockMvc mvc;
    private File config;
    private String logDir;

    /** Writes the listener's template with ##LOGDIR## replaced, as the listener does. */
    static File configFromTemplate(File folder, String logDir) throws Exception {
        // The template is loaded as a classpath resource beside ServletUtils, the same one the
        // listener reads.
        try (InputStream in = ServletUtils.class.getResourceAsStream("log4jtemplate.xml")) {
            File file = new File(folder, "log4j.xml");
            // String.replace swaps every ##LOGDIR## placeholder, not just the first.
            String contents = IOUtils.toString(in, StandardCharsets.UTF_8).replace("##LOGDIR##", logDir);
            Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
            return file;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Backslashes become forward slashes, so the paths written into the config match the ones
        // the asserts expect on any platform.
        logDir = tmp.getRoot().getAbsolutePath().replace('\\', '/');
        config = configFromTemplate(tmp.getRoot(), logDir);
        // This must come before ServletUtils.init, which reads the attribute.
        servletContext.setAttribute("log4jConfigLocation", config.toURI().toString());
        ServletUtils.init(servletContext);
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    @After
    public void tearDown() {
        // Passing null clears the servlet context ServletUtils keeps, so the next test has to set
        // it up again.
        ServletUtils.init(null);
    }

    @Test
    public void formShowsTheSettingsOfTheConfigurationInUse() throws Exception {
        MvcResult result = mvc.perform(get("/logconfig.htm"))
                .andExpect(view().name("logconfiguration"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/logconfiguration.jsp")).andReturn();
        Log4jConfigurationManager logger = (Log4jConfigurationManager) result.getModelAndView().getModel().get("logger");
        // The expected values are the template's defaults: c4ws.log in the log directory, INFO, 10
        // MB files and 5 backups.
        assertEquals(logDir + "/c4ws.log", logger.getLogFileLocation());
        assertEquals("INFO", logger.getRootLogLevel());
        assertEquals("10", logger.getMaxFileSize());
        assertEquals("5", logger.getFileBackups());
    }

    @Test
    public void validSettingsAreSavedAndLog4jRunsOnThem() throws Exception {
        // The location is given with a backslash; the checks below expect it saved as
        // logDir/new.log, with a rolling pattern new-%i.log made from its name.
        mvc.perform(post("/logconfig.htm").param("logFileLocation", logDir + "\\new.log")
                .param("rootLogLevel", "DEBUG").param("maxFileSize", "20").param("fileBackups", "3"))
                .andExpect(model().hasNoErrors())
                .andExpect(view().name("logconfigurationsuccess"));

        // what the listener's watchdog does when the file changes
        LoggerContext context = new LoggerContext("logadmin", null, config.toURI());
        try {
            // Starting the context parses the saved file, just as a reload after a change would.
            context.start();
            assertEquals(Level.DEBUG, context.getConfiguration().getRootLogger().getLevel());
            RollingFileAppender file = context.getConfiguration().getAppender("file");
            assertEquals(logDir + "/new.log", file.getFileName());
            assertEquals(logDir + "/new-%i.log", file.getFilePattern());
            String saved = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
            // The saved file must hold the size with its unit, 20MB, and the backup count as
            // max="3".
            assertTrue(saved, saved.contains("size=\"20MB\"") && saved.contains("max=\"3\""));
        } finally {
            // Stopping releases the appender and its file handle even when an assert fails.
            context.stop();
        }
    }

    @Test
    public void invalidSettingsReturnToTheFormAndAreNotSaved() throws Exception {
        byte[] before = Files.readAllBytes(config.toPath());
        // Two fields are invalid here: the .txt extension and a size of 0. The backup count 3 is
        // valid.
        mvc.perform(post("/logconfig.htm").param("logFileLocation", logDir + "/new.txt")
                .param("rootLogLevel", "DEBUG").param("maxFileSize", "0").param("fileBackups", "3"))
                .andExpect(model().attributeHasFieldErrors("logger", "logFileLocation", "maxFileSize"))
                .andExpect(view().name("logconfiguration"));
        // The file must stay byte for byte the same after a rejected post.
        assertArrayEquals(before, Files.readAllBytes(config.toPath()));
    }

    @Test
    public void rejectedSettingsDoNotShowInTheNextForm() throws Exception {
        mvc.perform(post("/logconfig.htm").param("logFileLocation", logDir + "/new.txt")
                .param("rootLogLevel", "DEBUG").param("maxFileSize", "0").param("fileBackups", "3"))
                .andExpect(view().name("logconfiguration"));
        // A fresh GET must show the template values (INFO, 10), not the DEBUG and 0 that were just
        // posted.
        MvcResult result = mvc.perform(get("/logconfig.htm")).andReturn();
        Log4jConfigurationManager logger = (Log4jConfigurationManager) result.getModelAndView().getModel().get("logger");
        assertEquals("INFO", logger.getRootLogLevel());
        assertEquals("10", logger.getMaxFileSize());
    }

    @Test
    public void logViewShowsNonAsciiText() throws Exception {
        // The text is written in the platform default charset, so the view must read it in that
        // charset for ö and ß to come back unchanged.
        Files.write(new File(logDir, "c4ws.log").toPath(), "Gr\u00f6\u00dfe\n".getBytes(Charset.defaultCharset()));
        MvcResult result = mvc.perform(get("/logview.htm")).andReturn();
        assertEquals("Gr\u00f6\u00dfe\n", ((LogViewData) result.getModelAndView().getModel().get("logger")).getLogText());
    }

    @Test
    public void logViewShowsTheLogFile() throws Exception {
        Files.write(new File(logDir, "c4ws.log").toPath(), "first\nsecond\n".getBytes(StandardCharsets.UTF_8));
        MvcResult result = mvc.perform(get("/logview.htm")).andExpect(view().name("logview")).andReturn();
        LogViewData data = (LogViewData) result.getModelAndView().getModel().get("logger");
        assertEquals("first\nsecond\n", data.getLogText());
    }

    @Test
    public void withoutTheConfigLocationTheErrorViewExplains() throws Exception {
        // The attribute is removed after init, so the controller finds no location and returns
        // errorView with a message naming the attribute.
        servletContext.removeAttribute("log4jConfigLocation");
        MvcResult result = mvc.perform(get("/logview.htm")).andExpect(view().name("errorView")).andReturn();
        Map<?, ?> error = (Map<?, ?>) result.getModelAndView().getModel().get("model");
        assertTrue(String.valueOf(error.get("error")).contains("log4jConfigLocation"));
    }

    @Test
    public void tailOfALongLogStartsAtAWholeLine() throws Exception {
        File log = tmp.newFile("long.log");
        // Three 11-byte lines, 33 bytes in all.
        Files.write(log.toPath(), "0123456789\nabcdefghij\nklmnopqrst\n".getBytes(StandardCharsets.UTF_8));
        String tail = LogViewController.showTail(log, 15).toString();
        // A 15-byte tail of 33 bytes begins at offset 18, inside "hij\n". The message reports
        // those 18 bytes, and the partial line is dropped so the tail starts at "klmnopqrst".
        assertEquals(String.format("Skipping 18 bytes...%n") + "klmnopqrst\n", tail);
    }
}
