package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code XmlEncodedXML} (the SDK is served by no
 * registry): XML text sent as a string, such as the logon credentials.
 */
public class XmlEncodedXML implements java.io.Serializable {
    private String _value;

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }
}
