package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code ExportDeployment} (the SDK is served by no
 * registry): an export deployment: what to write to which archive.
 */
public class ExportDeployment extends BaseClass {

    public OptionArrayProp getOptions() {
        return (OptionArrayProp) get("options");
    }

    public void setOptions(OptionArrayProp options) {
        set("options", options);
    }
}
