package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code UpdateActionEnum} (the SDK is served by no
 * registry): what an add or move does with an object of the same name.
 */
public class UpdateActionEnum extends Enumeration {
    public static final UpdateActionEnum fail = new UpdateActionEnum("fail");
    public static final UpdateActionEnum replace = new UpdateActionEnum("replace");
    public static final UpdateActionEnum update = new UpdateActionEnum("update");

    protected UpdateActionEnum(String value) {
        super(value);
    }
}
