package com.branerix.install.base;

import com.branerix.install.InstallerSupport;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallerUtils;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An installer panel: a text on top, the panel's fields in the middle and a text below. The
 * engine hands in its support, asks skip(), then either builds it with setupUI() and asks
 * okToContinue() when the user goes on, or, in a silent run, calls checkSilent().
 */
public class BaseTextPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected InstallerSupport m_support;

    public static String getDefaultFontColor() {
        return "#000000";
    }

    public void setSupport(InstallerSupport support) {
        m_support = support;
    }

    public boolean skip() {
        return false;
    }

    public boolean setupUI() throws Exception {
        removeAll();
        setLayout(new BorderLayout(10, 10));
        add(new JLabel(getTopPanelText()), BorderLayout.NORTH);
        JComponent center = createCenter();
        if (center != null) {
            add(center, BorderLayout.CENTER);
        }
        add(new JLabel(getBottomPanelText()), BorderLayout.SOUTH);
        return true;
    }

    /** The fields of the panel; a text panel has none. */
    protected JComponent createCenter() throws Exception {
        return null;
    }

    /** Checks the variables of a silent run; throws with the message when one is wrong. */
    public void checkSilent() throws Exception {
    }

    public boolean okToContinue() {
        return true;
    }

    public boolean okToGoPrevious() {
        return true;
    }

    public String getTitle() {
        return "";
    }

    protected String getTopPanelText() {
        return "";
    }

    protected String getBottomPanelText() {
        return "";
    }

    public String getLabelHtml(String key, String color, int size) {
        return "<html>" + GeneralUtils.getHTMLText(InstallerUtils.getLabel(m_support, key), color,
                InstallerUtils.GENFONTFACE, size, false, false, false) + "</html>";
    }

    public String getHeaderHtml(String key, String color, int size) {
        return "<html>" + GeneralUtils.getHTMLText(InstallerUtils.getLabel(m_support, key), color,
                InstallerUtils.GENFONTFACE, size, true, false, false) + "</html>";
    }
}
