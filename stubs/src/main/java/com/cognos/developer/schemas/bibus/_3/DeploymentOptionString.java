package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionString} (the SDK is served by no
 * registry): a deployment option with a string value.
 */
public class DeploymentOptionString extends DeploymentOption {
    private String value;

    public DeploymentOptionString() {
    }

    public DeploymentOptionString(DeploymentOptionEnum name, String value) {
        setName(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
