package com.branerix.erpln.metrics;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.PoolStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Dispatches metrics measurements, formatted in the Influx Line Protocol, to an HTTP endpoint.
 */
public class HttpDispatcher implements Dispatcher, Runnable {

    private final static Logger LOG = ESAPI.getLogger(HttpDispatcher.class);

    /**
     * Thread that publishes metrics measurements.
     */
    private final Thread m_metricsPublisher;

    /**
     * Thread that periodically queues bshell pooling metrics.
     */
    private final Thread m_bshellPoolingMetricsPublisher;

    /**
     * The queue where measurements are placed for asynchronous processing.
     */
    private final BlockingQueue<String> m_queue;

    /**
     * The endpoint to which measurements are sent.
     */
    private volatile URL m_url;

    /**
     * The interval to send bshell pooling metrics
     */
    private volatile long m_interval;

    /**
     * The epoch time of the last time bshell pooling metrics were sent
     */
    private long m_last;

    /**
     * The connection factory whose pool statistics are reported
     */
    private volatile ConnectionFactoryImpl m_connectionFactory;

    /**
     * Singleton instance of the metric dispatcher.
     */
    private static HttpDispatcher s_instance;

    /**
     * Handle a measurement provided in Influx Line Protocol format.
     *
     * @param measurement the metric measurement
     */
    public void handle(String measurement) {
        // Don't queue anything if the endpoint is not specified
        if (m_url != null) {
            // offer never blocks the caller. When the queue already holds its capacity of
            // measurements, this one is dropped and only an error is logged.
            boolean success = m_queue.offer(measurement);
            if (!success) {
                LOG.error(Logger.EVENT_FAILURE, "No space available");
            }
        }
    }

    /**
     * Stops the threads that publish measurements.
     */
    public void shutdown() {
        // Interrupting wakes the publisher from take(), so it exits its loop. Measurements still
        // queued are not sent.
        m_metricsPublisher.interrupt();
        m_bshellPoolingMetricsPublisher.interrupt();
    }

    /**
     * Queue a measurement to report details of a particular LN/SOAP API call.
     *
     * @param tenantId  the tenant ID
     * @param bdeName   the BDE name
     * @param bdeMethod the BDE method
     * @param pool      whether pooling was used
     * @param getreq    time spent getting the request
     * @param connect   time spent connecting
     * @param call      time spent on the call
     * @param getresp   time spent getting the response
     * @param close     time spent closing
     * @param total     total time
     */
    public void sendBdeMetric(String tenantId,
                              String bdeName,
                              String bdeMethod,
                              boolean pool,
                              long getreq,
                              long connect,
                              long call,
                              long getresp,
                              long close,
                              long total) {
        handle(getBdeMetric(tenantId, bdeName, bdeMethod, pool, getreq, connect, call, getresp, close, total));
    }
    /**
     * Queue a measurement to report details of an IMS API call.
     *
     * @param tenantId  the tenant ID
     * @param imsMethod the IMS method
     * @param pool      whether pooling was used
     * @param getreq    time spent getting the request
     * @param connect   time spent connecting
     * @param call      time spent on the call
     * @param getresp   time spent getting the response
     * @param close     time spent closing
     * @param total     total time
     */
    public void sendImsMetric(String tenantId,
                              String imsMethod,
                              boolean pool,
                              long getreq,
                              long connect,
                              long call,
                              long getresp,
                              long close,
                              long total) {
        handle(getImsMetric(tenantId, imsMethod, pool, getreq, connect, call, getresp, close, total));
    }

    /**
     * A null or empty tenant is replaced by "<None>" so the tenant tag always has a value.
     */
    private String getTenantId(String tenantId) {
        return tenantId != null && !tenantId.isEmpty()
                ? tenantId
                : "<None>";
    }

    private String getBdeMetric(String tenantId,
                                String bdeName,
                                String bdeMethod,
                                boolean pool,
                                long getreq,
                                long connect,
                                long call,
                                long getresp,
                                long close,
                                long total) {
        StringBuilder s = new StringBuilder();
        // The format is measurement, comma-separated tags, a space, then comma-separated fields.
        // Example: "lnsoap,tenant=<None>,bdeName=B,bdeMethod=M,pool=true
        // getreq=1,connect=2,call=3,getresp=4,close=5,total=15".
        s.append("lnsoap,tenant=");
        s.append(getTenantId(tenantId));
        s.append(",bdeName=");
        s.append(bdeName);
        s.append(",bdeMethod=");
        s.append(bdeMethod);
        s.append(",pool=");
        s.append(pool ? "true" : "false");
        // The leading space ends the tag set, so getreq and the values after it are fields.
        s.append(" getreq=");
        s.append(getreq);
        s.append(",connect=");
        s.append(connect);
        s.append(",call=");
        s.append(call);
        s.append(",getresp=");
        s.append(getresp);
        s.append(",close=");
        s.append(close);
        s.append(",total=");
        s.append(total);
        return s.toString();
    }

    private String getImsMetric(String tenantId,
                                String imsMethod,
                                boolean pool,
                                long getreq,
                                long connect,
                                long call,
                                long getresp,
                                long close,
                                long total) {
        StringBuilder s = new StringBuilder();
        s.append("lnims,tenant=");
        s.append(getTenantId(tenantId));
        s.append(",imsMethod=");
        s.append(imsMethod);
        s.append(",pool=");
        s.append(pool ? "true" : "false");
        // The leading space ends the tag set, so getreq and the values after it are fields.
        s.append(" getreq=");
        s.append(getreq);
        s.append(",connect=");
        s.append(connect);
        s.append(",call=");
        s.append(call);
        s.append(",getresp=");
        s.append(getresp);
        s.append(",close=");
        s.append(close);
        s.append(",total=");
        s.append(total);
        return s.toString();
    }

    /**
     * Processes items on the blocking queue, sending them over HTTP to the configured endpoint.
     */
    public void run() {
        String item;
        HttpURLConnection connection;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // take blocks until a measurement arrives. An interrupt while waiting ends the
                // loop through the InterruptedException branch.
                item = m_queue.take();
                // A new connection is opened for every measurement, so each POST carries exactly
                // one line.
                connection = getConnection();
                try (OutputStream out = connection.getOutputStream()) {
                    IOUtils.write(item, out, StandardCharsets.UTF_8);
                    int httpStatus = connection.getResponseCode();
                    // Any status below 300 counts as sent. For 300 and above, the response body is
                    // logged.
                    if (httpStatus < 300) {
                        LOG.debug(Logger.EVENT_SUCCESS, "Sent: " + item);
                    } else {
                        try (InputStream err = connection.getErrorStream()) {
                            LOG.error(Logger.EVENT_FAILURE, "HTTP status " + httpStatus +
                                    " sending measurement to " + m_url + ": " +
                                    (err != null ? IOUtils.toString(err, StandardCharsets.UTF_8) : ""));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // On an I/O failure the measurement is lost, with no retry, and the loop moves on
                // to the next item.
                LOG.error(Logger.EVENT_FAILURE, "Exception sending measurement to " + m_url, e);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the loop ends
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Initializes the instance from settings.
     *
     * @param url      the URL where measurements are sent
     * @param size     the capacity of the queue of measurements
     * @param interval how often bshell pooling metrics should be sent
     * @param cfi      the connection factory whose pool statistics are reported
     * @return the singleton instance
     */
    public static synchronized HttpDispatcher getInstance(
            String url,
            int size,
            long interval,
            ConnectionFactoryImpl cfi) {

        try {
            // Only the first successful call creates the queue, so the capacity from later calls
            // is ignored. A queue size below 1 or a malformed URL throws here. It is caught, and
            // null is returned until a later call succeeds.
            if (s_instance == null) {
                s_instance = new HttpDispatcher(
                        new ArrayBlockingQueue<>(size),
                        (url != null && !url.isEmpty()) ? new URL(url) : null);
                LOG.info(Logger.EVENT_SUCCESS,
                        "Created: " +
                                "endpoint=" + url + ", " +
                                "capacity=" + size);
            } else {
                // A malformed URL throws before setUrl, so the old URL, interval and factory are
                // kept. A null or empty URL sets m_url to null, after which handle drops every
                // measurement.
                s_instance.setUrl((url != null && !url.isEmpty()) ? new URL(url) : null);
            }
            // Interval and connection factory are updated on every call
            s_instance.setInterval(interval);
            s_instance.m_connectionFactory = cfi;

        } catch (Exception e) {
            LOG.error(Logger.EVENT_FAILURE, "Exception creating metrics.HttpDispatcher", e);
        }
        return s_instance;
    }

    /**
     * Returns the singleton instance, setting its connection factory if none is set yet.
     *
     * @param cfi the connection factory to use if none is set
     * @return the singleton instance
     */
    public static HttpDispatcher getHttpDispatcher(ConnectionFactoryImpl cfi) {
        // getInstance must have created the instance first, or this dereference fails. An existing
        // factory is never replaced here.
        if (s_instance.m_connectionFactory == null) {
            s_instance.m_connectionFactory = cfi;
        }

        return s_instance;
    }

    private HttpDispatcher(BlockingQueue<String> queue, URL url) {
        // Both threads are daemons, so they never keep the JVM alive.
        m_metricsPublisher = new Thread(this, getClass().getSimpleName());
        m_bshellPoolingMetricsPublisher = new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Date now = new Date();
                    // m_last starts at 0, so pool metrics are sent on the first pass. The interval
                    // is in milliseconds. Because the check runs about once per second, a send can
                    // be up to roughly a second later than the interval.
                    if (now.getTime() - m_last > m_interval) {
                        sendPoolMetrics();
                        m_last = now.getTime();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag so the loop ends.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }, "bshellMetrics");

        m_queue = queue;
        setUrl(url);
        m_metricsPublisher.setDaemon(true);
        m_metricsPublisher.start();

        m_bshellPoolingMetricsPublisher.setDaemon(true);
        m_bshellPoolingMetricsPublisher.start();
    }

    private HttpURLConnection getConnection() throws IOException {
        URL url = m_url;
        if (url == null) {
            throw new IOException("No endpoint configured");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The 5-second connect and read limits keep a stalled endpoint from blocking the publisher
        // indefinitely. A timeout surfaces as an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.connect();
        return connection;
    }

    private void setUrl(URL url) {
        m_url = url;
    }

    private void setInterval(long interval) {
        m_interval = interval;
    }

    private void sendPoolMetric(PoolStatistics ps) {
        handle(getPoolMetric(ps));
    }

    public void sendPoolMetrics() {
        if (m_connectionFactory != null) {
            // Each PoolStatistics entry becomes its own lnpool measurement.
            List<PoolStatistics> list = m_connectionFactory.getPoolStatistics();
            for (PoolStatistics ps : list) {
                sendPoolMetric(ps);
            }
        }
    }

    /**
     * The three listed accounts are matched ignoring case and returned exactly as given. Every
     * other user name is sent as a 64-character SHA-256 hex digest. A null input fails the
     * comparison and falls through to the catch, returning null.
     */
    private static String getUserSHA(String input) {
        try {
            // Check if user is: svc_ln or ion_integration or inforln
            if (input.equalsIgnoreCase("svc_ln")) {
                return input;
            } else if (input.equalsIgnoreCase("ion_integration")) {
                return input;
            } else if (input.equalsIgnoreCase("inforln")) {
                return input;
            } else {
                // Calculate SHA-256 in Hex of 'input'
                return DigestUtils.sha256Hex(input.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Fallback to return a non SHA in the worst-case scenario.
            return input;
        }
    }

    private String getPoolMetric(PoolStatistics ps) {
        // Example: "lnpool,tenant=T,user=svc_ln bshell_active=2,bshell_idle=1,thread_waiting=0".
        StringBuilder s = new StringBuilder();
        s.append("lnpool,tenant=");
        s.append(getTenantId(ps.getTenant()));
        s.append(",user=");
        s.append(getUserSHA(ps.getUser()));
        s.append(" bshell_active=");
        s.append(ps.getActiveBshells());
        s.append(",bshell_idle=");
        s.append(ps.getIdleBshells());
        s.append(",thread_waiting=");
        s.append(ps.getWaitingThreads());
        return s.toString();
    }
}
