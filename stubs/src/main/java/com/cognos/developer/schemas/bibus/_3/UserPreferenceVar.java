package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code UserPreferenceVar} (the SDK is served by no
 * registry): one user preference (such as the content locale) carried in the request header.
 */
public class UserPreferenceVar implements java.io.Serializable {
    private String name;
    private String value;

    public UserPreferenceVar() {
    }

    public UserPreferenceVar(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
