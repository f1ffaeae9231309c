package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code RunOptionBoolean} (the SDK is served by no
 * registry): a run option with a boolean value.
 */
public class RunOptionBoolean extends RunOption {
    private boolean value;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
