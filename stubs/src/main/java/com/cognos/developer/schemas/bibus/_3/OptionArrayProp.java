package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code OptionArrayProp} (the SDK is served by no
 * registry): a property holding the options of a deployment.
 */
public class OptionArrayProp implements java.io.Serializable {
    private Option[] value;

    public Option[] getValue() {
        return value;
    }

    public void setValue(Option[] value) {
        this.value = value;
    }
}
