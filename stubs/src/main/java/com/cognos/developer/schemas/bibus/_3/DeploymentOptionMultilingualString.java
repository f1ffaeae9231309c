package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentOptionMultilingualString} (the SDK is
 * served by no registry): a deployment option with a text in several locales.
 */
public class DeploymentOptionMultilingualString extends DeploymentOption {
    private MultilingualString[] value;

    public DeploymentOptionMultilingualString() {
    }

    public DeploymentOptionMultilingualString(DeploymentOptionEnum name, MultilingualString[] value) {
        setName(name);
        this.value = value;
    }

    public MultilingualString[] getValue() {
        return value;
    }

    public void setValue(MultilingualString[] value) {
        this.value = value;
    }
}
