/*
 * Log builds one line from a timestamp, the level word, the message and any stack frames. It
 * appends that line to the file named by open, which is opened and closed again for each line.
 * Before open, or when the write fails, the line goes to standard output. Both methods lock on the
 * class, so lines never interleave and a file change cannot happen halfway through a line.
 */
package com.branerix.install.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The installer log. Levels: 0 info, 10 fatal, 20 error, 30 warning. Lines go to the file given
 * to open(), or to standard output before that.
 */
public class LogFile {

    private static String s_fileName = null;

    public static synchronized void open(String fileName) {
        s_fileName = fileName;
    }

    public static void Log(String msg, int level) {
        Log(msg, level, null);
    }

    public static synchronized void Log(String msg, int level, StackTraceElement[] stack) {
        // Any level other than 10, 20 or 30, for example 0 or 5, prints as INFO.
        String prefix = level == 10 ? "FATAL" : level == 20 ? "ERROR" : level == 30 ? "WARNING" : "INFO";
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        line.append(' ').append(prefix).append(' ').append(msg);
        if (stack != null) {
            for (StackTraceElement element : stack) {
                line.append(System.lineSeparator()).append("\tat ").append(element);
            }
        }
        if (s_fileName == null) {
            System.out.println(line);
            return;
        }
        // true opens in append mode, so earlier lines are kept.
        try (PrintWriter out = new PrintWriter(new FileWriter(s_fileName, true))) {
            out.println(line);
        } catch (IOException e) {
            System.out.println(line);
        }
    }
}
