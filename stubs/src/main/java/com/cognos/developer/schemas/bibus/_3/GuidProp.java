package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code GuidProp} (the SDK is served by no registry): a
 * property holding a store ID.
 */
public class GuidProp implements java.io.Serializable {
    private Guid value;

    public Guid getValue() {
        return value;
    }

    public void setValue(Guid value) {
        this.value = value;
    }
}
