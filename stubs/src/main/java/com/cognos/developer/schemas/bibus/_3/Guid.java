package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Guid} (the SDK is served by no registry): the
 * store ID of an object.
 */
public class Guid implements java.io.Serializable {
    private String _value;

    public Guid() {
    }

    public Guid(String _value) {
        this._value = _value;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }
}
