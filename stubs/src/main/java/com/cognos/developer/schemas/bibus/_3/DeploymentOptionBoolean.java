package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionBoolean} (the SDK is served by no
 * registry): a deployment option with a boolean value.
 */
public class DeploymentOptionBoolean extends DeploymentOption {
    private boolean value;

    public DeploymentOptionBoolean() {
    }

    public DeploymentOptionBoolean(DeploymentOptionEnum name, boolean value) {
        setName(name);
        this.value = value;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
