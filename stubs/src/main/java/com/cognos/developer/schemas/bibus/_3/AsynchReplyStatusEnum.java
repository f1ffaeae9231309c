package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchReplyStatusEnum} (the SDK is served by no
 * registry): the state of a reply.
 */
public class AsynchReplyStatusEnum extends Enumeration {
    public static final AsynchReplyStatusEnum working = new AsynchReplyStatusEnum("working");
    public static final AsynchReplyStatusEnum complete = new AsynchReplyStatusEnum("complete");
    public static final AsynchReplyStatusEnum conversationComplete = new AsynchReplyStatusEnum("conversationComplete");

    protected AsynchReplyStatusEnum(String value) {
        super(value);
    }
}
