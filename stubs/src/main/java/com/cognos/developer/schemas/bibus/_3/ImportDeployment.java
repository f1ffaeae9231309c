package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code ImportDeployment} (the SDK is served by no
 * registry): an import deployment: which archive to read and where its objects go.
 */
public class ImportDeployment extends BaseClass {

    public DeploymentOptionArrayProp getDeploymentOptions() {
        return (DeploymentOptionArrayProp) get("deploymentOptions");
    }

    public void setDeploymentOptions(DeploymentOptionArrayProp deploymentOptions) {
        set("deploymentOptions", deploymentOptions);
    }
}
