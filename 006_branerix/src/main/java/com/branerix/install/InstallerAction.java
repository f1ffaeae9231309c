package com.branerix.install;

/**
 * An installer step. The engine hands in its support, asks skip(), then runs install() or, when
 * uninstalling, uninstall().
 */
public abstract class InstallerAction {

    protected InstallerSupport m_support;

    public void setSupport(InstallerSupport support) {
        m_support = support;
    }

    public boolean skip() {
        return false;
    }

    public abstract void install() throws Exception;

    public abstract void uninstall() throws Exception;
}
