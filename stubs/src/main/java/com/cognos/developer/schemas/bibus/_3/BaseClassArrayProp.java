package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code BaseClassArrayProp} (the SDK is served by no
 * registry): a property holding references to other objects.
 */
public class BaseClassArrayProp implements java.io.Serializable {
    private BaseClass[] value;

    public BaseClass[] getValue() {
        return value;
    }

    public void setValue(BaseClass[] value) {
        this.value = value;
    }
}
