package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AddOptions} (the SDK is served by no registry):
 * the options of an add.
 */
public class AddOptions implements java.io.Serializable {
    private UpdateActionEnum updateAction;
    private PropEnum[] returnProperties;

    public UpdateActionEnum getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(UpdateActionEnum updateAction) {
        this.updateAction = updateAction;
    }

    public PropEnum[] getReturnProperties() {
        return returnProperties;
    }

    public void setReturnProperties(PropEnum[] returnProperties) {
        this.returnProperties = returnProperties;
    }
}
