package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code PolicyArrayProp} (the SDK is served by no
 * registry): a property holding the security policies of an object.
 */
public class PolicyArrayProp implements java.io.Serializable {
    private Policy[] value;

    public Policy[] getValue() {
        return value;
    }

    public void setValue(Policy[] value) {
        this.value = value;
    }
}
