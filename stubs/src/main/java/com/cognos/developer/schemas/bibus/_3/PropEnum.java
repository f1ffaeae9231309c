package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code PropEnum} (the SDK is served by no registry): the
 * names of the properties a query returns, each with the class of its value.
 */
public class PropEnum extends Enumeration {
    public static final PropEnum defaultName = new PropEnum("defaultName", TokenProp.class);
    public static final PropEnum searchPath = new PropEnum("searchPath", StringProp.class);
    public static final PropEnum policies = new PropEnum("policies", PolicyArrayProp.class);
    public static final PropEnum storeID = new PropEnum("storeID", GuidProp.class);
    public static final PropEnum specification = new PropEnum("specification", AnyTypeProp.class);
    public static final PropEnum metadataModel = new PropEnum("metadataModel", BaseClassArrayProp.class);
    public static final PropEnum metadataModelPackage = new PropEnum("metadataModelPackage", BaseClassArrayProp.class);
    public static final PropEnum members = new PropEnum("members", BaseClassArrayProp.class);

    private final Class<?> propertyType;

    protected PropEnum(String value, Class<?> propertyType) {
        super(value);
        this.propertyType = propertyType;
    }

    /** The class of the property value that this name stands for. */
    Class<?> getPropertyType() {
        return propertyType;
    }
}
