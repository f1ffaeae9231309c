package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionSearchPathSingleObjectArray} (the
 * SDK is served by no registry): a deployment option with search paths, such as the objects to
 * export.
 */
public class DeploymentOptionSearchPathSingleObjectArray extends DeploymentOption {
    private SearchPathSingleObject[] value;

    public DeploymentOptionSearchPathSingleObjectArray() {
    }

    public DeploymentOptionSearchPathSingleObjectArray(DeploymentOptionEnum name, SearchPathSingleObject[] value) {
        setName(name);
        this.value = value;
    }

    public SearchPathSingleObject[] getValue() {
        return value;
    }

    public void setValue(SearchPathSingleObject[] value) {
        this.value = value;
    }
}
