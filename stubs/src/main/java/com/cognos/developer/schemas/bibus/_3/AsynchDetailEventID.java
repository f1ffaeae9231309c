package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchDetailEventID} (the SDK is served by no
 * registry): the ID of the event a deployment run recorded.
 */
public class AsynchDetailEventID extends AsynchDetail {
    private String eventID;

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
}
