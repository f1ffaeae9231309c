package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchDetailReportStatus} (the SDK is served by
 * no registry): the state of a report run.
 */
public class AsynchDetailReportStatus extends AsynchDetail {
    private AsynchDetailReportStatusEnum status;

    public AsynchDetailReportStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AsynchDetailReportStatusEnum status) {
        this.status = status;
    }
}
