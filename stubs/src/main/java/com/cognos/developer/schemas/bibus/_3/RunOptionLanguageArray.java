package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code RunOptionLanguageArray} (the SDK is served by no
 * registry): a run option with languages, such as the output locales.
 */
public class RunOptionLanguageArray extends RunOption {
    private String[] value;

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }
}
