package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Policy} (the SDK is served by no registry): the
 * permissions of one account on an object.
 */
public class Policy implements java.io.Serializable {
    private Permission[] permissions;
    private BaseClass securityObject;

    public Permission[] getPermissions() {
        return permissions;
    }

    public void setPermissions(Permission[] permissions) {
        this.permissions = permissions;
    }

    public BaseClass getSecurityObject() {
        return securityObject;
    }

    public void setSecurityObject(BaseClass securityObject) {
        this.securityObject = securityObject;
    }
}
