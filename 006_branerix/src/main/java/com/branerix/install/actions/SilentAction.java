/*
 * Merges a table of variable values into the properties file named by INSTALLER_SILENT_PROPERTIES:
 * existing entries are loaded first, the new values replace equal keys, and the whole set is
 * written back.
 */
package com.branerix.install.actions;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.LogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Records what the user entered in the silent properties file (variable
 * INSTALLER_SILENT_PROPERTIES), from which a silent run sets the same variables.
 */
public class SilentAction {

    public static void writeSilentProperties(InstallerSupport support, Hashtable<String, String> values) {
        String fileName = support.substitute("INSTALLER_SILENT_PROPERTIES");
        // substitute gives "" for an unset variable, so with no file name nothing is recorded.
        if (fileName.isEmpty()) {
            return;
        }
        try {
            Properties props = new Properties();
            File file = new File(fileName);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            props.putAll(values);
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "Installer silent properties");
            }
        } catch (Exception e) {
            // Any read or write failure is only logged at level 30, and the installation carries
            // on.
            LogFile.Log("Cannot write " + fileName + ": " + e.getMessage(), 30);
        }
    }
}
