package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchDetailReportOutput} (the SDK is served by
 * no registry): the output of a report run, one string a page.
 */
public class AsynchDetailReportOutput extends AsynchDetail {
    private String[] outputPages;

    public String[] getOutputPages() {
        return outputPages;
    }

    public void setOutputPages(String[] outputPages) {
        this.outputPages = outputPages;
    }
}
