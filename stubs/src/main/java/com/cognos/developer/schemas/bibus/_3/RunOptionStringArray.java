package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code RunOptionStringArray} (the SDK is served by no
 * registry): a run option with strings, such as the output formats.
 */
public class RunOptionStringArray extends RunOption {
    private String[] value;

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }
}
