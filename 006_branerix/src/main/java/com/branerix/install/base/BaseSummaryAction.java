package com.branerix.install.base;

import com.branerix.install.InstallerSupport;

/**
 * A unit's part of the summary the engine shows before installing.
 */
public abstract class BaseSummaryAction {

    protected InstallerSupport m_support;

    public void setSupport(InstallerSupport support) {
        m_support = support;
    }

    /** Key of the unit the summary belongs to. */
    public abstract String getKey();

    /** The summary lines as HTML, in colour compColor. */
    public abstract String getSummaryText(String compColor);
}
