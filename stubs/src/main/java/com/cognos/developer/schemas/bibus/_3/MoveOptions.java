package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code MoveOptions} (the SDK is served by no registry):
 * the options of a move.
 */
public class MoveOptions implements java.io.Serializable {
    private UpdateActionEnum updateAction;

    public UpdateActionEnum getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(UpdateActionEnum updateAction) {
        this.updateAction = updateAction;
    }
}
