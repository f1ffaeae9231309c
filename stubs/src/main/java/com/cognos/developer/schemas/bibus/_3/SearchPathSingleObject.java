package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code SearchPathSingleObject} (the SDK is served by no
 * registry): a search path that names one object.
 */
public class SearchPathSingleObject implements java.io.Serializable {
    private String _value;

    public SearchPathSingleObject() {
    }

    public SearchPathSingleObject(String _value) {
        this._value = _value;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }
}
