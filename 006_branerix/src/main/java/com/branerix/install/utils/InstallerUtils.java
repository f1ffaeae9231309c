package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Labels, installed-file lists, copy lists and messages of the installer.
 */
public class InstallerUtils {

    public static final String GENFONTFACE = "Arial";
    public static final int NORMAL = 3;
    public static final int LARGE = 4;

    /** Name of the file in a unit's payload folder that lists the files to copy, one a line. */
    public static final String COPY_LIST = "CopyList.txt";

    private static final ResourceBundle LABELS = ResourceBundle.getBundle("com.branerix.install.labels");

    /** The label of key, or the key itself when there is none. */
    public static String getLabel(InstallerSupport support, String key) {
        try {
            return LABELS.getString(key);
        } catch (MissingResourceException e) {
            LogFile.Log("No label " + key, 30);
            return key;
        }
    }

    public static String getLabel1(InstallerSupport support, String key, String arg) {
        return getLabeln(support, key, new String[] { arg });
    }

    public static String getLabeln(InstallerSupport support, String key, String[] args) {
        return MessageFormat.format(getLabel(support, key).replace("'", "''"), (Object[]) args);
    }

    /** Adds the lines of an installed-files list; a missing file adds nothing. */
    public static void readInstalledFiles(String path, Vector<String> installed) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    GeneralUtils.addToVectorIfNotExists(installed, line.trim());
                }
            }
        }
    }

    public static void saveInstalledFiles(String path, Vector<String> installed) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String name : installed) {
            text.append(name).append(GeneralUtils.endLine());
        }
        GeneralUtils.writeFile(path, text.toString());
    }

    /** Deletes the listed files, then, with removeFolders, the folders left empty. */
    public static void removeInstalledFiles(Vector<String> installed, String productKey, boolean removeFolders) {
        LogFile.Log("Removing " + installed.size() + " files of " + productKey, 0);
        for (String name : installed) {
            File file = new File(name);
            if (file.isFile() && !file.delete()) {
                LogFile.Log("Cannot delete " + name, 30);
            }
        }
        if (removeFolders) {
            for (String name : installed) {
                File dir = new File(name).getParentFile();
                while (dir != null && dir.isDirectory() && dir.list().length == 0 && dir.delete()) {
                    dir = dir.getParentFile();
                }
            }
        }
    }

    /** Copies the language files of a payload folder (its "language" folder), when it has any. */
    public static void installLanguage(InstallerSupport support, String copyListDir, String targetDir) throws Exception {
        File language = new File(copyListDir, "language");
        if (language.isDirectory()) {
            copyAllFilesAndFolders(support, language.getPath(), targetDir, true);
        }
    }

    /**
     * Copies each file or folder that the copy list of copyListDir names (a path relative to
     * copyListDir) to the same place below targetDir, and records the copied files.
     */
    public static void copyFilesFromCopyList(InstallerSupport support, String copyListDir, String targetDir,
            Vector<String> installed) throws Exception {
        File list = new File(copyListDir, COPY_LIST);
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                support.setProgressStatusText(getLabel1(support, "L_INSTALLING", line));
                File src = new File(copyListDir, GeneralUtils.fixFileName(line));
                File dst = new File(targetDir, GeneralUtils.fixFileName(line));
                copy(src, dst, true, installed);
            }
        }
        support.setProgressStatusText("");
    }

    public static void copyAllFilesAndFolders(InstallerSupport support, String src, String dst, boolean overwrite)
            throws Exception {
        File source = new File(src);
        if (!source.exists()) {
            LogFile.Log("Nothing to copy from " + src, 0);
            return;
        }
        File[] children = source.listFiles();
        new File(dst).mkdirs();
        if (children != null) {
            for (File child : children) {
                copy(child, new File(dst, child.getName()), overwrite, null);
            }
        }
    }

    private static void copy(File src, File dst, boolean overwrite, Vector<String> installed) throws IOException {
        if (src.isDirectory()) {
            for (File child : src.listFiles()) {
                copy(child, new File(dst, child.getName()), overwrite, installed);
            }
            return;
        }
        if (!src.exists()) {
            throw new IOException(src + " not found");
        }
        GeneralUtils.copyFile(src.getPath(), dst.getPath(), overwrite);
        dst.setExecutable(src.canExecute());
        if (installed != null) {
            GeneralUtils.addToVectorIfNotExists(installed, dst.getPath());
        }
    }

    /**
     * Windows services: runs the action's script of the service in binDir ("Stop" runs
     * StopService.bat, "uninstallTomcat" uninstallTomcatService.bat).
     */
    public static void handleService(InstallerSupport support, String binDir, String serviceName, String action)
            throws Exception {
        String script = binDir + File.separator + action + "Service.bat";
        LogFile.Log(action + " service " + serviceName + ": " + script, 0);
        int exit = GeneralUtils.executeCmd("cmd /c \"" + script + "\"", null, new File(binDir), true, 5 * 60 * 1000, null);
        if (exit != 0) {
            throw new Exception("Error executing " + script + " (" + exit + ")");
        }
    }

    /** Ends the run: logs the message and throws it, with the cause. */
    public static void abort(InstallerSupport support, String msg, Exception cause) throws Exception {
        LogFile.Log(msg, 10);
        throw new Exception(msg, cause);
    }

    /**
     * Writes props into dstDir/fileName, over the entries of srcDir/fileName when that exists.
     */
    public static void updatePropertiesFile(String fileName, String srcDir, String dstDir, Properties props)
            throws IOException {
        Properties all = new Properties();
        File src = new File(srcDir, fileName);
        if (src.isFile()) {
            try (InputStream in = new FileInputStream(src)) {
                all.load(in);
            }
        }
        all.putAll(props);
        new File(dstDir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dstDir, fileName))) {
            all.store(out, null);
        }
    }

    /** Undoes an install: removes the files it copied, then puts the backup back, when there is one. */
    public static void rollback(String iuDir, String backupDir, Vector<String> installed) throws Exception {
        LogFile.Log("Rollback of " + iuDir, 0);
        removeInstalledFiles(installed, iuDir, true);
        if (backupDir != null && !backupDir.isEmpty() && new File(backupDir).isDirectory()) {
            copyAllFilesAndFolders(null, backupDir, iuDir, true);
        }
    }

    /** Shows a message in a dialog, or only logs it where there is no display. */
    public static void ShowMessage(InstallerSupport support, String title, String msg) {
        LogFile.Log(title + ": " + msg, 30);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, msg, title, JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Copies iuDir to backupDir, leaving out the paths (below iuDir) in filter. */
    public static void backup(InstallerSupport support, String iuDir, String backupDir, Vector<String> filter)
            throws Exception {
        LogFile.Log("Create backup of " + iuDir + " in " + backupDir, 0);
        GeneralUtils.removeAllFilesAndFolders(backupDir, false);
        copyAllFilesAndFolders(support, iuDir, backupDir, true);
        for (String path : filter) {
            String relative = new File(iuDir).toURI().relativize(new File(path).toURI()).getPath();
            GeneralUtils.removeAllFilesAndFolders(new File(backupDir, relative).getPath(), false);
        }
    }

    /** Unpacks the unit's &lt;key&gt;.war from its payload folder into webDir and records its files. */
    public static void unpackWar(InstallerSupport support, InstallableUnit iu, String webDir, Vector<String> installed)
            throws Exception {
        Unpack war = new Unpack(support, iu.getDir() + File.separator + iu.getKey() + ".war", installed);
        try {
            war.extract(support, webDir, null, iu.getKey());
        } finally {
            war.closeArchiveFile();
        }
    }
}
