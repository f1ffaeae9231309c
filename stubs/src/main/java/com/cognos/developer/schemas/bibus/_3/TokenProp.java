package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code TokenProp} (the SDK is served by no registry): a
 * property holding a token (a name).
 */
public class TokenProp implements java.io.Serializable {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
