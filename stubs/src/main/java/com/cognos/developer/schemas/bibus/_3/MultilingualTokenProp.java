package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code MultilingualTokenProp} (the SDK is served by no
 * registry): a property holding the name of an object in several locales.
 */
public class MultilingualTokenProp implements java.io.Serializable {
    private MultilingualToken[] value;

    public MultilingualToken[] getValue() {
        return value;
    }

    public void setValue(MultilingualToken[] value) {
        this.value = value;
    }
}
