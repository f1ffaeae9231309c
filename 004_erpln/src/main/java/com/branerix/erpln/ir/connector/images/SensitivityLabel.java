package com.branerix.erpln.ir.connector.images;

/**
 * Container for a set of informatie label data.
 *
 */
public class SensitivityLabel {

    private final String description;
    private final String backgroundColor;
    private final String foregroundColor;

    /**
     * Creates a new SensitivityLabel instance.
     *
     * @param description The descrpition.
     * @param backgroundColor The background colour (as decimal value).
     * @param foregroundColor The foreground colour (as decimal value).
     */
    public SensitivityLabel(String description, String backgroundColor, String foregroundColor) {

        // A null or empty value falls back to a placeholder description, a white background or a
        // black foreground.
        this.description = description != null && !description.isEmpty() ? description : "## Unknown Level ##";
        this.backgroundColor = backgroundColor != null && !backgroundColor.isEmpty() ? toHex(backgroundColor) : "#FFFFFF";
        this.foregroundColor = foregroundColor != null && !foregroundColor.isEmpty() ? toHex(foregroundColor) : "#000000";
    }


    /**
     * @return The descrpition.
     */
    public String getDescription() {

        return description;
    }


    /**
     * @return The background colour (as hex value).
     */
    public String getBackgroundColor() {

        return backgroundColor;
    }


    /**
     * @return The foreground colour (as hex value).
     */
    public String getForegroundColor() {

        return foregroundColor;
    }


    /**
     * Converts a decimal value to a hex value.
     *
     * @param value The decimal value to convert.
     * @return The hex value.
     */
    private String toHex(String value) {

        // The value must be a decimal integer, or the constructor throws NumberFormatException.
        // For example, "16711680" gives "#FF0000".
        return String.format("#%06X", Integer.parseInt(value));
    }

}
