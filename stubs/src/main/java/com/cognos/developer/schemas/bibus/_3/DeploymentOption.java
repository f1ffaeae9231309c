package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOption} (the SDK is served by no
 * registry): the base type of the options of a deployment.
 */
public abstract class DeploymentOption extends Option {
    private DeploymentOptionEnum name;

    public DeploymentOptionEnum getName() {
        return name;
    }

    public void setName(DeploymentOptionEnum name) {
        this.name = name;
    }
}
