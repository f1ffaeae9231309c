package com.branerix.install.actions;

import com.branerix.install.InstallerAction;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.LogFile;

import java.io.File;

/**
 * Reads the installable-unit table of the installation media (InstallableUnits.xml in the folder
 * of variable INSTALLER_MEDIA_DIR); each unit's Dir is its payload folder.
 */
public class FindIUs extends InstallerAction {

    public static final String TABLE = "InstallableUnits.xml";

    private static InstallableUnits s_ius = new InstallableUnits();

    public static InstallableUnits getIUs() {
        return s_ius;
    }

    public void install() throws Exception {
        s_ius = InstallableUnits.read(new File(m_support.substitute("INSTALLER_MEDIA_DIR"), TABLE));
        LogFile.Log("Installable units on the media: " + s_ius.size(), 0);
    }

    public void uninstall() throws Exception {
        install();
    }
}
