package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionImportRuleArray} (the SDK is
 * served by no registry): the import rules of a deployment: which archived object goes where.
 */
public class DeploymentOptionImportRuleArray extends DeploymentOption {
    private DeploymentImportRule[] value;

    public DeploymentOptionImportRuleArray() {
    }

    public DeploymentOptionImportRuleArray(DeploymentOptionEnum name, DeploymentImportRule[] value) {
        setName(name);
        this.value = value;
    }

    public DeploymentImportRule[] getValue() {
        return value;
    }

    public void setValue(DeploymentImportRule[] value) {
        this.value = value;
    }
}
