package com.branerix.ln.azrouting;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains configuration for routing.
 */
public class RoutingConfig
{
    /**
     * Has no default and must be set. It is both the fallback host and the source of tenant AZ
     * lookups.
     */
    private String m_commonHost;
    /**
     * One port is used for every host, for both health checks and AZ lookups.
     */
    private int m_port = 8080;
    private final List<Route> m_routes = new ArrayList<Route>();
    /**
     * In seconds; 3600 means an AZ is refreshed after one hour.
     */
    private int m_timeToLive = 3600;
    private int m_healthCheckInterval = 60; // seconds

    /**
     * Get the commonHost from which the tenant AZ info will be requested.
     * @return commonHost
     */
    public String getCommonHost() {
        return m_commonHost;
    }

    /**
     * Set the commonHost from which the tenant AZ info will be requested.
     * @param host the host name to set
     */
    public void setCommonHost(final String host) {
        m_commonHost = host;
    }

    /**
     * Get the port on which the connection to the hosts will be made.
     * @return port number
     */
    public int getPort() {
        return m_port;
    }

    /**
     * Set the port on which the connection to the hosts will be made.
     * @param port the port number to set
     */
    public void setPort(final int port) {
        m_port = port;
    }

    /**
     * Add a route from where connections to the hosts will be made. This list will
     * also be used to perform health checks
     * @param route the route to add
     */
    public void addRoute(final Route route) {
        // This adds to the live list that the health timer iterates on its own thread, so add
        // routes before building AZRouting.
        getRoutes().add(route);
    }

    public List<Route> getRoutes() {
        return m_routes;
    }

    public int getTimeToLive() {
        return m_timeToLive;
    }

    /**
     * Set the amount of time (in seconds) that the tenant host info is valid
     * @param ttl the time to live to set
     */
    public void setTimeToLive(final int ttl) {
        m_timeToLive = ttl;
    }

    public int getHealthCheckInterval() {
        return m_healthCheckInterval;
    }

    /**
     * Set the interval at which health checks will occur
     * @param interval the interval to set
     */
    public void setHealthCheckInterval(final int interval) {
        m_healthCheckInterval = interval;
    }
}
