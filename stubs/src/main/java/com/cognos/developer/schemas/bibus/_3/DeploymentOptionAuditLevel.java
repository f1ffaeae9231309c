package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionAuditLevel} (the SDK is served by
 * no registry): a deployment option with an audit level.
 */
public class DeploymentOptionAuditLevel extends DeploymentOption {
    private AuditLevelEnum value;

    public DeploymentOptionAuditLevel() {
    }

    public DeploymentOptionAuditLevel(DeploymentOptionEnum name, AuditLevelEnum value) {
        setName(name);
        this.value = value;
    }

    public AuditLevelEnum getValue() {
        return value;
    }

    public void setValue(AuditLevelEnum value) {
        this.value = value;
    }
}
