package com.branerix.ln.azrouting;

/**
 * Representation of the route.
 */
public class Route
{
    private final String m_host;
    private final String m_az;

    /**
     * Constructor
     * @param host host name of the route
     * @param az availability zone served by the host
     */
    public Route(final String host, final String az) {
        // The AZ is matched with exact, case-sensitive equality when a route is chosen.
        m_host = host;
        m_az = az;
    }

    public String getHost() {
        return m_host;
    }

    public String getAz() {
        return m_az;
    }
}
