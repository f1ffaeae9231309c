package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchSecondaryRequest} (the SDK is served by no
 * registry): the name of a call that the server offers next (wait, getOutput).
 */
public class AsynchSecondaryRequest implements java.io.Serializable {
    private String name;

    public AsynchSecondaryRequest() {
    }

    public AsynchSecondaryRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
