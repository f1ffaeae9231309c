package com.branerix.erpln.c4ws.util.oauth;

/**
 * Internal interface which allows mocking of system clock timestamp to unit-test <code>Authenticator</code> class.
 */
public interface Clock {
    /**
     * Return current system time in seconds.
     *
     * @return Current system time in seconds
     */
    public long getTime();
}
