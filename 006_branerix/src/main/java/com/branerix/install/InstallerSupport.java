package com.branerix.install;

import com.branerix.install.utils.InstallableUnit;

/**
 * The handle the installer engine gives to panels and actions: the installer variables, the
 * progress line and the unit being installed.
 */
public interface InstallerSupport {

    /** The value of an installer variable, "" when it is not set. */
    String substitute(String varName);

    /** Sets a variable; with silent true it is also recorded for a silent run. */
    void setVariable(String name, String value, boolean silent);

    void setVariable(String name, String value);

    void setProgressStatusText(String text);

    InstallableUnit getCurrentIU();
}
