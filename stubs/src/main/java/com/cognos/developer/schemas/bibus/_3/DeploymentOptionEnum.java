package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionEnum} (the SDK is served by no
 * registry): the names of the deployment options.
 */
public class DeploymentOptionEnum extends Enumeration {
    /**
     * This stub defines only these ten option names, fewer than the SDK enum.
     */
    public static final DeploymentOptionEnum archive = new DeploymentOptionEnum("archive");
    public static final DeploymentOptionEnum archiveOverwrite = new DeploymentOptionEnum("archiveOverwrite");
    public static final DeploymentOptionEnum deploymentName = new DeploymentOptionEnum("deploymentName");
    public static final DeploymentOptionEnum _export = new DeploymentOptionEnum("export");
    public static final DeploymentOptionEnum _import = new DeploymentOptionEnum("import");
    public static final DeploymentOptionEnum namespaceThirdParty = new DeploymentOptionEnum("namespaceThirdParty");
    public static final DeploymentOptionEnum objectPolicies = new DeploymentOptionEnum("objectPolicies");
    public static final DeploymentOptionEnum _package = new DeploymentOptionEnum("package");
    public static final DeploymentOptionEnum recordingLevel = new DeploymentOptionEnum("recordingLevel");
    public static final DeploymentOptionEnum takeOwnership = new DeploymentOptionEnum("takeOwnership");

    protected DeploymentOptionEnum(String value) {
        super(value);
    }

    public static DeploymentOptionEnum fromString(String value) {
        return lookup(DeploymentOptionEnum.class, value);
    }
}
