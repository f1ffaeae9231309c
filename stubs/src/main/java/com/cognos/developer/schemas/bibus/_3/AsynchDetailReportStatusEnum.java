package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchDetailReportStatusEnum} (the SDK is served
 * by no registry): the state of a report run.
 */
public class AsynchDetailReportStatusEnum extends Enumeration {
    public static final AsynchDetailReportStatusEnum responseReady = new AsynchDetailReportStatusEnum("responseReady");

    protected AsynchDetailReportStatusEnum(String value) {
        super(value);
    }
}
