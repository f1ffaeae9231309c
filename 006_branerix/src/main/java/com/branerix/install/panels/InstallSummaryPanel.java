package com.branerix.install.panels;

/**
 * The summary panel the engine shows before installing; the units' summary actions build its
 * lines.
 */
public class InstallSummaryPanel {

    /** One summary line: "label: value" and a line break. */
    public static String addLine(String label, String value) {
        return "&nbsp;&nbsp;" + label + ": " + value + "<br>";
    }
}
