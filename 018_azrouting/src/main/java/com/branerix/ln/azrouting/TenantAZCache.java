/*
 * Keeps a per-tenant cache of active availability zones that callers read without waiting, while a
 * daemon thread refreshes stale entries from the common host. getAZ creates or reuses an entry,
 * and validate puts it on a bounded queue once its time to live has lapsed. The thread started by
 * the constructor takes entries off that queue, fetches the AZ over HTTP and stores it with a new
 * timestamp. The synchronized methods of each entry guard the state it shares between caller
 * threads and the worker. Until the first refresh finishes, the cached AZ is the empty string.
 */
package com.branerix.ln.azrouting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Retrieve tenant properties that are needed to obtain the active AZ for a given tenant ID.
 * The active AZ for the tenant is retrieved from the common host.
 */
public class TenantAZCache
    extends Thread
{
    // Contains active AZ for tenant
    private class TenantEntry {

        private final String m_tenant;
        private String m_az = "";
        /**
         * Starts at 0, so a new entry counts as expired on its first validate call.
         */
        private long m_timestamp;
        /**
         * True while the entry is queued or awaiting its refresh, so repeated validate calls
         * enqueue it at most once per expiry.
         */
        private boolean m_queued;

        public TenantEntry(final String tenant) {
            m_tenant = tenant;
        }

        public synchronized String getAz() {
            return m_az;
        }

        public synchronized void setAz(final String az) {
            m_az = az;
            m_timestamp = System.currentTimeMillis();
            // Clearing the flag lets the entry be queued again after the next expiry, even when
            // the lookup yielded the empty string.
            m_queued = false;
        }

        public synchronized void validate() {
            if (!m_queued) {
                final long now = System.currentTimeMillis();
                // With the default time to live of 3600 seconds, an entry set at time t is queued
                // on the first call after t plus 3,600,000 ms.
                if ((m_timestamp + (m_config.getTimeToLive() * 1000)) < now) {
                    // offer does not block; when the 100-slot queue is full it returns false, the
                    // flag stays false, and a later call tries again.
                    m_queued = m_queue.offer(this);
                }
            }
        }

        public String getTenant() {
            return m_tenant;
        }

    } // TenantEntry

    private final RoutingConfig m_config;
    private final Map<String,TenantEntry> m_tenants = new ConcurrentHashMap<String,TenantEntry>();
    private final BlockingQueue<TenantEntry> m_queue;
    private final IHttpClient m_httpClient;

    // LOGGER
    private static final Logger LOG = ESAPI.getLogger(TenantAZCache.class);

    /**
     * TenantAZCache constructor
     * @param config routing configuration.
     * @param httpClient HTTP client implementation.
     */
    public TenantAZCache(final RoutingConfig config, final IHttpClient httpClient) {

        m_config = config;
        // Bounded queue of entries awaiting refresh, shared between caller threads and this
        // worker.
        m_queue = new ArrayBlockingQueue<TenantEntry>(100);
        m_httpClient = httpClient;

        setName(getClass().getSimpleName());
        // As a daemon the worker does not keep the JVM alive; starting it here lets the queue be
        // drained as soon as the cache exists.
        setDaemon(true);
        start();
    }

    // Get cached active availability zone of the tenant; an expired entry is queued for refresh
    public String getAZ(final String tenant) {
        TenantEntry entry = m_tenants.get(tenant);
        if (entry == null) {
            LOG.info(Logger.EVENT_UNSPECIFIED, "Add new TenantEntry for tenant: " + tenant);
            entry = new TenantEntry(tenant);
            // putIfAbsent settles a race where two threads create an entry for the same tenant:
            // the loser adopts the stored one, so each tenant maps to one shared entry.
            final TenantEntry oldEntry = m_tenants.putIfAbsent(tenant, entry);
            if (oldEntry != null) {
                entry = oldEntry;
            }
        }

        // Validation only queues a refresh; the returned AZ is the current cached value, which is
        // empty on the first call for a tenant.
        entry.validate();
        return entry.getAz();
    }

    // Handle queued tenant AZ info request
    @Override
    public void run()
    {
        while (!isInterrupted()) {
            try {
                // take blocks until an entry is queued.
                final TenantEntry entry = m_queue.take();
                handleTenant(entry);
            }
            catch (InterruptedException e) {
                // take clears the interrupt flag when it throws, so it is set again here to end
                // the loop; shutdown relies on this.
                interrupt();
            }
        }
    }

    private void handleTenant(final TenantEntry entry) {

        final String tenant = entry.getTenant();
        final String az = getTenantAZ(tenant);
        entry.setAz(az);
    }

    private String getTenantAZ(final String tenant) {

        final StringBuilder url = new StringBuilder();
        url.append("http://").append(m_config.getCommonHost());
        url.append(":").append(m_config.getPort());
        url.append("/es_server/management/v1/infrastructure/property/active_az");
        try {
            // The tenant is URL-encoded so characters such as spaces or ampersands do not break
            // the query string.
            url.append("?tenant=").append(URLEncoder.encode(tenant, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            LOG.error(Logger.EVENT_FAILURE, "getTenantAZ failed", e);
            return "";
        }

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");

        final HttpResponse response = m_httpClient.doGet(url.toString(), headers);
        // Any other status or an empty body yields the empty string, which
        // HealthyHosts.getHealthyHost maps to the common host.
        if (response.getResponseCode() == 200 && response.getResponseBody().length() > 0) {
            return parseString(response.getResponseBody());
        }

        return "";
    }

    /**
     * For a body of "az1" with its quotes the result is az1. With no quote the end index is -1,
     * and with a single quote the start passes the end; both throw and fall through to the empty
     * string.
     */
    private String parseString(final String reply) {
        try {
            // Take the text between the first and the last double quote
            return reply.substring(reply.indexOf('\"') + 1, reply.lastIndexOf('\"'));
        }
        catch (IndexOutOfBoundsException e) {
            LOG.error(Logger.EVENT_FAILURE, "parseString failed", e);
        }
        return "";
    }

    // Shutdown thread
    public void shutdown()
    {
        interrupt();
    }
}
