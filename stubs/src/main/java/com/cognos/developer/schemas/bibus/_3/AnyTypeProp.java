package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AnyTypeProp} (the SDK is served by no registry):
 * a property holding any XML text, such as a report specification.
 */
public class AnyTypeProp implements java.io.Serializable {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
