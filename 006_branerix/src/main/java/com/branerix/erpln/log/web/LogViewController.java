/*
 * Handles /logview.htm by showing the end of the current log file. It reads the log file location
 * from the log4j configuration and expands its placeholders with the system properties. showTail
 * then reads at most the last 48 KB of that file. The text, or an error message if reading fails,
 * goes into the injected LogViewData bean, and the controller adds that bean to the model as
 * "logger" for the "logview" view.
 */
package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;
import com.branerix.erpln.soap.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LogViewController {

    private static final int VIEW_SIZE = 48 * 1024; // 48KB

    @Autowired
    private LogViewData viewData;

    @RequestMapping(value = { "/logview.htm" })
    public String formBackingObject(Model model) throws Exception {
        Log4jConfigurationManager logConfigManager = new Log4jConfigurationManager(LogUtils.getLog4jPath(ServletUtils.getServletContext()));
        final File logFile = new File(LogUtils.expandProperty(logConfigManager.getLogFileLocation(), System.getProperties()));

        try {
            StringBuilder logContent = showTail(logFile, VIEW_SIZE);
            // viewData is a Spring bean, not created per request, so each call overwrites the text
            // the bean held before.
            viewData.setLogText(logContent.toString());
        } catch (IOException e) {
            viewData.setLogText("Exception showing log contents: " + e.getMessage());
        }

        model.addAttribute("logger", viewData);
        return "logview";
    }

    static StringBuilder showTail(final File source, final long viewSize) throws IOException {
        try (RandomAccessFile logfile = new RandomAccessFile(source, "r")) {
            StringBuilder logContent = new StringBuilder();
            // For example, a 100000-byte file with a 49152-byte view seeks to 50848. A file
            // shorter than the view gives a negative value and is read from the start.
            long viewFrom = logfile.length() - viewSize;
            if (viewFrom < 0) {
                logfile.seek(0);
            } else {
                logfile.seek(viewFrom);
                // drop the potentially partial line and add an elision entry
                logfile.readLine();
                // The reported count covers only the bytes before the seek point, not the partial
                // line dropped just above.
                logContent.append(String.format("Skipping %d bytes...%n", viewFrom));
            }
            String logline;
            while ((logline = logfile.readLine()) != null) {
                // RandomAccessFile.readLine turns each byte into one char. Encoding back with
                // ISO-8859-1 recovers the raw bytes, which are then decoded with the platform
                // default charset.
                logContent.append(new String(logline.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset())).append('\n');
            }
            return logContent;
        }
    }

}
