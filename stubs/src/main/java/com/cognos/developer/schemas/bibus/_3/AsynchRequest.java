package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchRequest} (the SDK is served by no
 * registry): the handle of a running request, sent back to wait for it or to get its output.
 */
public class AsynchRequest implements java.io.Serializable {
    private String conversationContext;

    public AsynchRequest() {
    }

    public AsynchRequest(String conversationContext) {
        this.conversationContext = conversationContext;
    }

    public String getConversationContext() {
        return conversationContext;
    }

    public void setConversationContext(String conversationContext) {
        this.conversationContext = conversationContext;
    }
}
