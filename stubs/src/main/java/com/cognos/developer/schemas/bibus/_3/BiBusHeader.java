package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code BiBusHeader} (the SDK is served by no registry):
 * the SOAP header that carries the session (user preferences, conversation tracking and routing)
 * from call to call.
 */
public class BiBusHeader implements java.io.Serializable {
    private UserPreferenceVar[] userPreferenceVars;
    private Object tracking;
    private Object routing;

    public UserPreferenceVar[] getUserPreferenceVars() {
        return userPreferenceVars;
    }

    public void setUserPreferenceVars(UserPreferenceVar[] userPreferenceVars) {
        this.userPreferenceVars = userPreferenceVars;
    }

    public Object getTracking() {
        return tracking;
    }

    public void setTracking(Object tracking) {
        this.tracking = tracking;
    }

    public Object getRouting() {
        return routing;
    }

    public void setRouting(Object routing) {
        this.routing = routing;
    }
}
