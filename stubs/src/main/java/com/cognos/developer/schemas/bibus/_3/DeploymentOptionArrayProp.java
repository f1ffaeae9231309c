package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionArrayProp} (the SDK is served by
 * no registry): a property holding the options of an import deployment.
 */
public class DeploymentOptionArrayProp implements java.io.Serializable {
    private DeploymentOption[] value;

    public DeploymentOption[] getValue() {
        return value;
    }

    public void setValue(DeploymentOption[] value) {
        this.value = value;
    }
}
