package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code ParameterValue} (the SDK is served by no
 * registry): the values of one report parameter.
 */
public class ParameterValue implements java.io.Serializable {
    private String name;
    private ParmValueItem[] value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParmValueItem[] getValue() {
        return value;
    }

    public void setValue(ParmValueItem[] value) {
        this.value = value;
    }
}
