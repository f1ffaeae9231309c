package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Role} (the SDK is served by no registry): a role,
 * with its members.
 */
public class Role extends BaseClass {

    public BaseClassArrayProp getMembers() {
        return (BaseClassArrayProp) get("members");
    }

    public void setMembers(BaseClassArrayProp members) {
        set("members", members);
    }
}
