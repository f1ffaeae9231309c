package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AuditLevelEnum} (the SDK is served by no
 * registry): how much a deployment records.
 */
public class AuditLevelEnum extends Enumeration {
    public static final AuditLevelEnum minimal = new AuditLevelEnum("minimal");
    public static final AuditLevelEnum basic = new AuditLevelEnum("basic");
    public static final AuditLevelEnum request = new AuditLevelEnum("request");
    public static final AuditLevelEnum trace = new AuditLevelEnum("trace");
    public static final AuditLevelEnum full = new AuditLevelEnum("full");

    protected AuditLevelEnum(String value) {
        super(value);
    }
}
