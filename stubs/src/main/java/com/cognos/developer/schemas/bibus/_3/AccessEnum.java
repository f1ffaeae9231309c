package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AccessEnum} (the SDK is served by no registry):
 * whether a permission grants or denies.
 */
public class AccessEnum extends Enumeration {
    public static final AccessEnum grant = new AccessEnum("grant");

    protected AccessEnum(String value) {
        super(value);
    }
}
