package com.branerix.ln.azrouting;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Keep track of the health of the given host names by using a task that is run on a regular basis.
 * When the host of an availability zone can not be reached the common host is used instead,
 * until that host is healthy again.
 */
public class HealthyHosts
    extends TimerTask
{
    private final RoutingConfig m_config;
    private final IHttpClient m_httpClient;
    private final Timer m_timer;
    private final Map<String,Boolean> m_healthyHosts = new ConcurrentHashMap<String,Boolean>();

    private static final Logger LOG = ESAPI.getLogger(HealthyHosts.class);

    /**
    * HealthyHosts constructor
     * @param config routing configuration.
     * @param httpClient HTTP client implementation.
    */
    public HealthyHosts(final RoutingConfig config, final IHttpClient httpClient) {

        m_config = config;
        m_httpClient = httpClient;

        // The daemon timer does not keep the JVM alive. The first check runs at once, then every
        // interval seconds. Timer rejects an interval of zero or less.
        m_timer = new Timer("HealthyHosts", true);
        m_timer.schedule(this, 0, m_config.getHealthCheckInterval() * 1000);
    }

    /**
     * Get a healthy host name for the availability zone. When unhealthy then entry for
     * common host is used.
     * @param az The Instance for which a healthy routing host is being searched for.
     * @return hostname to be used for access az.
     */
    public String getHealthyHost(final String az) {

        // first try to get a host from the given availability zone
        if (az.length() > 0) {
            // Only the first route whose AZ equals the given one is used. If its host is
            // unhealthy, no other route for that AZ is tried.
            for (final Route entry : m_config.getRoutes()) {
                if (entry.getAz().equals(az)) {
                    final String host = entry.getHost();
                    if (isHealthy(host)) {
                        return host;
                    }
                    break;
                }
            }
        }

        // Reached for an empty AZ, an AZ without a route, or an unhealthy route host.
        return m_config.getCommonHost();
    }

    /**
     * Check if this host is healthy.
     * @param host to check.
     * @return true when healthy, false when not.
     */
    private boolean isHealthy(final String host) {
        // A host counts as healthy only after a check has succeeded. Until the first run
        // completes, every AZ resolves to the common host.
        return m_healthyHosts.containsKey(host);
    }

    /**
     * Check the routers every interval.
     */
    @Override
    public void run() {

        for (final Route entry : m_config.getRoutes()) {
            final String host = entry.getHost();
            if (checkHealthy(host)) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Healthy ELB: " + host);
                // The map is concurrent because the timer thread writes it while callers read it.
                m_healthyHosts.putIfAbsent(host, true);
            } else {
                LOG.info(Logger.EVENT_UNSPECIFIED, "Unhealthy ELB: " + host);
                m_healthyHosts.remove(host);
            }
        }
    }

    private boolean checkHealthy(final String host) {

        final StringBuilder url = new StringBuilder();
        url.append("http://").append(host);
        url.append(":").append(m_config.getPort());
        url.append("/es_server/management/v1/health/alwayshealthy");

        final Map<String, String> headers = new HashMap<String, String>();
        final HttpResponse response = m_httpClient.doGet(url.toString(), headers);

        return response.getResponseCode() == 200;
    }

    // Stop the health check timer
    public void shutdown()
    {
        // Prevents further runs; a check already running is not stopped.
        m_timer.cancel();
    }
}
