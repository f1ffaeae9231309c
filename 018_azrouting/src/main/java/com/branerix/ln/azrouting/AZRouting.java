package com.branerix.ln.azrouting;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This class is responsible for retrieving the active availability zone (AZ) for
 * a tenant from the commonHost. If there is an AZ defined then a host from the
 * corresponding router-host list is returned to be used for access to the tenant.
 */
public class AZRouting
{
    private final HealthyHosts m_healthyHosts;
    private final TenantAZCache m_tenantCache;

    // LOGGER
    private static final Logger LOG = ESAPI.getLogger(AZRouting.class);

    /**
     * AZRouting constructor
     * @param config Routing configuration.
     */
    public AZRouting(final RoutingConfig config)
    {
        // One client is shared by the health checker and the tenant cache. Building this object
        // starts a timer thread and a lookup thread, so call shutdown when done.
        final HttpClient httpClient = new HttpClient();
        m_healthyHosts = new HealthyHosts(config, httpClient);
        m_tenantCache = new TenantAZCache(config, httpClient);

        LOG.info(Logger.EVENT_UNSPECIFIED, "AZRouting for host:" + config.getCommonHost());
    }

    /**
     * Get availability zone routing host name.
     * @param tenant Tenant identifier.
     * @return host to use for access to tenant.
     */
    public String getHostname(final String tenant)
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "getHostname for tenant: " + tenant);

        // On the first call for a tenant the AZ is still empty. The lookup runs in the background,
        // so the common host is returned until it completes.
        final String az = m_tenantCache.getAZ(tenant);
        final String host = m_healthyHosts.getHealthyHost(az);

        LOG.info(Logger.EVENT_SUCCESS, "getHostname returns: " + host);

        return host;
    }

    /**
     * Shutdown
     */
    public void shutdown()
    {
        LOG.info(Logger.EVENT_UNSPECIFIED, "shutdown");

        // Stops both background workers; after this, hosts and AZs are no longer refreshed.
        m_healthyHosts.shutdown();
        m_tenantCache.shutdown();
    }
}
