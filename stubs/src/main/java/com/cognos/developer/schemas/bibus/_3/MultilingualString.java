package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code MultilingualString} (the SDK is served by no
 * registry): a text in one locale.
 */
public class MultilingualString implements java.io.Serializable {
    private String locale;
    private String value;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
