package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AuthoredReport} (the SDK is served by no
 * registry): the base type of reports, with their specification and model.
 */
public abstract class AuthoredReport extends BaseClass {
    public AnyTypeProp getSpecification() {
        return (AnyTypeProp) get("specification");
    }

    public void setSpecification(AnyTypeProp specification) {
        set("specification", specification);
    }

    public BaseClassArrayProp getMetadataModel() {
        return (BaseClassArrayProp) get("metadataModel");
    }

    public void setMetadataModel(BaseClassArrayProp metadataModel) {
        set("metadataModel", metadataModel);
    }

    public BaseClassArrayProp getMetadataModelPackage() {
        return (BaseClassArrayProp) get("metadataModelPackage");
    }

    public void setMetadataModelPackage(BaseClassArrayProp metadataModelPackage) {
        set("metadataModelPackage", metadataModelPackage);
    }
}
