package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code RunOptionEnum} (the SDK is served by no
 * registry): the names of the options of a report run.
 */
public class RunOptionEnum extends Enumeration {
    public static final RunOptionEnum outputLocale = new RunOptionEnum("outputLocale");
    public static final RunOptionEnum saveOutput = new RunOptionEnum("saveOutput");
    public static final RunOptionEnum outputFormat = new RunOptionEnum("outputFormat");
    public static final RunOptionEnum prompt = new RunOptionEnum("prompt");

    protected RunOptionEnum(String value) {
        super(value);
    }
}
