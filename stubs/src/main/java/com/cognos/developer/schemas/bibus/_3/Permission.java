package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Permission} (the SDK is served by no registry):
 * one access right (read, write, execute, traverse) granted or denied.
 */
public class Permission implements java.io.Serializable {
    private AccessEnum access;
    private String name;

    public Permission() {
    }

    public Permission(AccessEnum access, String name) {
        this.access = access;
        this.name = name;
    }

    public AccessEnum getAccess() {
        return access;
    }

    public void setAccess(AccessEnum access) {
        this.access = access;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
