package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code SimpleParmValueItem} (the SDK is served by no
 * registry): a single parameter value.
 */
public class SimpleParmValueItem extends ParmValueItem {
    private String use;

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
