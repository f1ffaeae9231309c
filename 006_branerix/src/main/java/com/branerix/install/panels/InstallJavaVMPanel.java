package com.branerix.install.panels;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;

import java.io.File;
import java.util.Vector;

/**
 * The Java the installed product runs on.
 */
public class InstallJavaVMPanel {

    /** The java executables of INSTALLER_JAVA_HOME and INSTALLER_JRE_HOME, in that order. */
    public static Vector<String> getJavaVMList(InstallerSupport support) {
        Vector<String> list = new Vector<String>();
        String exe = "bin" + File.separator + (GeneralUtils.isWindows() ? "java.exe" : "java");
        for (String var : new String[] { "INSTALLER_JAVA_HOME", "INSTALLER_JRE_HOME" }) {
            String home = support.substitute(var);
            if (!home.isEmpty()) {
                GeneralUtils.addToVectorIfNotExists(list, home + File.separator + exe);
            }
        }
        return list;
    }
}
