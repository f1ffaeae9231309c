package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AuditLevelEnum} (the SDK is served by no
 * registry): how much a deployment records.
 */
public class AuditLevelEnum extends Enumeration {
    public static final AuditLevelEnum full = new AuditLevelEnum("full");

    protected AuditLevelEnum(String value) {
        super(value);
    }
}
