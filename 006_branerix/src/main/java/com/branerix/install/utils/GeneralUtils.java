package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

/**
 * File, process, shortcut and HTML helpers of the installer.
 */
public class GeneralUtils {

    /** Exit value of executeCmd when the command did not end in time. */
    public static final int TIMEOUT = -10001;

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** Turns both kinds of slash into this platform's separator. */
    public static String fixFileName(String fileName) {
        return fileName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static String endLine() {
        return System.lineSeparator();
    }

    /** Deletes the folder with all it holds; with onlyContents the folder itself stays. */
    public static void removeAllFilesAndFolders(String path, boolean onlyContents) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null && !Files.isSymbolicLink(dir.toPath())) {
            for (File child : children) {
                removeAllFilesAndFolders(child.getPath(), false);
            }
        }
        if (!onlyContents && !dir.delete() && dir.exists()) {
            LogFile.Log("Cannot delete " + path, 30);
        }
    }

    /** Deletes the empty folders below path, and path itself unless keepRoot; false when one stays. */
    public static boolean removeAllEmptyFolders(String path, boolean keepRoot) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return true;
        }
        boolean result = true;
        for (File child : dir.listFiles()) {
            if (child.isDirectory() && !removeAllEmptyFolders(child.getPath(), false)) {
                result = false;
            }
        }
        String[] left = dir.list();
        if (!keepRoot && left != null && left.length == 0 && !dir.delete()) {
            result = false;
        }
        return result;
    }

    /**
     * Runs a command (split at white space). output receives the standard output at index 0 and
     * the error output at index 1. Returns the exit value, 0 when not waiting, TIMEOUT when it did
     * not end within timeoutMs.
     */
    public static int executeCmd(String cmd, String[] env, File workDir, boolean wait, long timeoutMs,
            List<String> output) throws Exception {
        StringTokenizer tokens = new StringTokenizer(cmd);
        String[] args = new String[tokens.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = tokens.nextToken();
        }
        final Process process = Runtime.getRuntime().exec(args, env, workDir);
        if (!wait) {
            return 0;
        }
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();
        Thread outReader = drain(process.getInputStream(), stdout);
        Thread errReader = drain(process.getErrorStream(), stderr);
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroy();
            return TIMEOUT;
        }
        outReader.join();
        errReader.join();
        if (output != null) {
            output.add(stdout.toString());
            output.add(stderr.toString());
        }
        return process.exitValue();
    }

    private static Thread drain(final InputStream in, final StringBuilder text) {
        Thread thread = new Thread() {
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append(endLine());
                    }
                } catch (IOException e) {
                    LogFile.Log(e.getMessage(), 30);
                }
            }
        };
        thread.start();
        return thread;
    }

    /** Windows services only; elsewhere there are none. */
    public static boolean serviceExists(String serviceName, InstallerSupport support) throws Exception {
        if (!isWindows() || serviceName == null || serviceName.isEmpty()) {
            return false;
        }
        return executeCmd("sc query " + serviceName, null, null, true, 60000, null) == 0;
    }

    /** Copies a file, creating the target folder. A missing source is logged and skipped. */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        File source = new File(src);
        File target = new File(dst);
        if (!source.isFile()) {
            LogFile.Log("Not copied, no such file: " + src, 0);
            return;
        }
        if (target.exists() && !overwrite) {
            LogFile.Log("Not copied, " + dst + " exists", 0);
            return;
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void addToVectorIfNotExists(Vector<String> vector, String value) {
        if (!vector.contains(value)) {
            vector.addElement(value);
        }
    }

    /** Writes a link to url: pathNoExt.url on Windows, elsewhere a desktop link file pathNoExt.lnk. */
    public static void CreateInternetShortcut(String pathNoExt, String url, String iconFile) {
        try {
            if (isWindows()) {
                writeFile(pathNoExt + ".url", "[InternetShortcut]" + endLine() + "URL=" + url + endLine()
                        + "IconFile=" + iconFile + endLine() + "IconIndex=0" + endLine());
            } else {
                writeFile(pathNoExt + ".lnk", "[Desktop Entry]" + endLine() + "Type=Link" + endLine() + "Name="
                        + new File(pathNoExt).getName() + endLine() + "URL=" + url + endLine() + "Icon=" + iconFile + endLine());
            }
        } catch (IOException e) {
            LogFile.Log("Cannot create " + pathNoExt + ": " + e.getMessage(), 30);
        }
    }

    /**
     * Creates lnkFile starting target in workDir: a Windows shell link (through PowerShell),
     * elsewhere a desktop launcher file. resourcesDir, the drive and show flags and the last three
     * arguments are not needed for either.
     */
    public static void CreateShortcut(String resourcesDir, String lnkFile, String drive, String target, String workDir,
            String show, String iconFile, String arguments, String description, String hotkey) {
        try {
            if (isWindows()) {
                new File(lnkFile).getParentFile().mkdirs();
                String script = "$s=(New-Object -ComObject WScript.Shell).CreateShortcut('" + psQuote(lnkFile) + "');"
                        + "$s.TargetPath='" + psQuote(target) + "';$s.WorkingDirectory='" + psQuote(workDir) + "';"
                        + "$s.IconLocation='" + psQuote(iconFile) + "';$s.Save()";
                new ProcessBuilder("powershell", "-NoProfile", "-Command", script).start().waitFor();
            } else {
                writeFile(lnkFile, "[Desktop Entry]" + endLine() + "Type=Application" + endLine() + "Name="
                        + new File(lnkFile).getName().replaceAll("\\.lnk$", "") + endLine() + "Exec=" + target + endLine()
                        + "Path=" + workDir + endLine() + "Icon=" + iconFile + endLine());
            }
        } catch (Exception e) {
            LogFile.Log("Cannot create shortcut " + lnkFile + ": " + e.getMessage(), 30);
        }
    }

    /** Text for inside a PowerShell single-quoted string: each quote character is doubled. */
    private static String psQuote(String s) {
        return s.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /** Deletes a file; with onExit a failed delete is retried when the JVM ends. */
    public static boolean deleteFile(File file, boolean onExit) {
        try {
            return Files.deleteIfExists(file.toPath()) || !file.exists();
        } catch (IOException e) {
            if (onExit) {
                file.deleteOnExit();
            }
            return false;
        }
    }

    /** The URL of an internet shortcut, "" when there is none. */
    public static String getURLFromInternetShortcut(File file) {
        try {
            return readShortcutValue(file, "URL");
        } catch (IOException e) {
            return "";
        }
    }

    /** The folder of the program a shortcut starts (a desktop launcher file here), "" when there is none. */
    public static String getTargetDirFromShortcut(File file) {
        try {
            String parent = new File(readShortcutValue(file, "Exec")).getParent();
            return parent == null ? "" : parent;
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeFile(String path, String content) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            out.write(content);
        }
    }

    /** A value of a shortcut file as written by writeFile (UTF-8, taken literally), "" when the key is not there. */
    private static String readShortcutValue(File file, String key) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return "";
    }

    /** A value of a properties file, "" when the key is not there. */
    public static String readPropertyFromFile(String key, String fileName) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        return props.getProperty(key, "");
    }

    /** Gives the buttons in container the width and/or height of the largest. */
    public static void makeButtonsSameSize(Container container, boolean sameWidth, boolean sameHeight) {
        Dimension max = new Dimension(0, 0);
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton) {
                Dimension d = c.getPreferredSize();
                max.setSize(Math.max(max.width, d.width), Math.max(max.height, d.height));
            }
        }
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton) {
                Dimension d = c.getPreferredSize();
                Dimension size = new Dimension(sameWidth ? max.width : d.width, sameHeight ? max.height : d.height);
                c.setPreferredSize(size);
                c.setMaximumSize(size);
            }
        }
    }

    /** text in a font tag of that face, colour and size, optionally bold, italic and underlined. */
    public static String getHTMLText(String text, String color, String fontFace, int size, boolean bold,
            boolean italic, boolean underline) {
        String html = text;
        if (underline) {
            html = "<u>" + html + "</u>";
        }
        if (italic) {
            html = "<i>" + html + "</i>";
        }
        if (bold) {
            html = "<b>" + html + "</b>";
        }
        return "<font face=\"" + fontFace + "\" color=\"" + color + "\" size=\"" + size + "\">" + html + "</font>";
    }
}
