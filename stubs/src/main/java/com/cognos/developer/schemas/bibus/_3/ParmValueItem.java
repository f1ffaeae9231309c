package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code ParmValueItem} (the SDK is served by no
 * registry): the base type of one parameter value.
 */
public abstract class ParmValueItem implements java.io.Serializable {
    private boolean inclusive;

    public boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }
}
