package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code RunOption} (the SDK is served by no registry):
 * the base type of the options of a report run.
 */
public abstract class RunOption extends Option {
    private RunOptionEnum name;

    public RunOptionEnum getName() {
        return name;
    }

    public void setName(RunOptionEnum name) {
        this.name = name;
    }
}
