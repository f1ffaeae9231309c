package com.branerix.install.actions;

import com.branerix.install.InstallerAction;
import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.LogFile;

import java.io.File;

/**
 * Reads the units already installed in the install folder (its InstalledUnits.xml, kept by the
 * engine); each unit's Dir is its install folder.
 */
public class FindExistingIUs extends InstallerAction {

    public static final String TABLE = "InstalledUnits.xml";

    private static InstallableUnits s_existing = new InstallableUnits();

    /** The installed units, empty when there are none. */
    public static InstallableUnits getExistingIUs() {
        return s_existing;
    }

    /** The installed unit with that key, null when it is not installed. */
    public static InstallableUnit getExistingIU(InstallerSupport support, String iuKey) {
        return s_existing.containsValue("Key", iuKey);
    }

    public void install() throws Exception {
        s_existing = InstallableUnits.read(new File(m_support.substitute("INSTALLER_USER_INSTALL_DIR"), TABLE));
        LogFile.Log("Installed units: " + s_existing.size(), 0);
    }

    public void uninstall() throws Exception {
        install();
    }
}
