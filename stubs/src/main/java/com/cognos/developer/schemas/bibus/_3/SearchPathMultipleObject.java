package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code SearchPathMultipleObject} (the SDK is served by
 * no registry): a search path that may name several objects.
 */
public class SearchPathMultipleObject implements java.io.Serializable {
    private String _value;

    public SearchPathMultipleObject() {
    }

    public SearchPathMultipleObject(String _value) {
        this._value = _value;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }
}
