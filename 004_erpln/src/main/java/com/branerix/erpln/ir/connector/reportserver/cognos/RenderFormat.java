package com.branerix.erpln.ir.connector.reportserver.cognos;

/**
 * Enumeration of the report rendering formats supported by the connector. The output of some formats
 * is delivered Base64 encoded and has to be decoded before it is used.
 *
 */
public enum RenderFormat {
    /**
     * Names are sent unchanged as the Cognos outputFormat value, so they must match exactly.
     */
    XML(false),
    CSV(true),
    HTML(false),
    spreadsheetML(true),
    XLWA(false),
    PDF(true);

    private boolean isBase64Encoded;

    private RenderFormat(boolean isEncoded) {
        isBase64Encoded = isEncoded;
    }

    public boolean isBase64Encoded() {
        return isBase64Encoded;
    }
}
