/*
 * Queues metric lines in a bounded in-memory queue, and a daemon thread posts them to a
 * configurable endpoint, one per HTTP request. getInstance creates the single instance, which
 * starts that sender thread and a second daemon thread. Every interval milliseconds, the second
 * thread turns the connection factory's pool statistics into lines and queues them. Later
 * getInstance calls only replace the endpoint, interval and factory. handle never blocks: it drops
 * lines while no endpoint is set, and logs an error when the queue is full.
 */
package com.branerix.erpln.metrics;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.PoolStatistics;

import java.io.IOException;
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
 * This dispatcher sends measures by HTTP POST to a configured endpoint.
 * 
 * The s_instance in this class will always exist once the method
 * getInstance(String, int, long, ConnectionFactoryImpl) has been called successfully.
 * 
 *
 */
public class HttpDispatcher implements Dispatcher, Runnable
{

	private static final Logger LOG = ESAPI.getLogger(HttpDispatcher.class);
	
	/**
	 * Bounded queue shared between handle callers and the sender thread; its capacity is the size
	 * passed to the first getInstance call.
	 */
	private BlockingQueue<String> m_queue;
	/**
	 * Null makes handle drop lines. The field is volatile because getInstance may replace it while
	 * both daemon threads read it.
	 */
	private volatile URL m_url;
	private volatile long m_interval;
	/**
	 * Time in milliseconds of the last pool publication, read and written only by the pool
	 * publisher thread. Starting at 0 makes the first check pass at once.
	 */
	private long m_last;
	private volatile ConnectionFactoryImpl m_connectionFactory;
	
	/**
	 * The singleton instance, created by getInstance.
	 * 
	 */
	private static HttpDispatcher s_instance;

	private Runnable m_bshellPoolingMetricsPublisher = new Runnable() {
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()) {
				Date now = new Date();
				// The check runs about once a second, so an interval of 60000 publishes roughly
				// every 60 to 61 seconds. The first pass publishes immediately because m_last
				// starts at 0.
				if((now.getTime()-m_last)>m_interval) {
					sendPoolMetrics();
					m_last = now.getTime();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) { }
			}
		}
	};

	/**
	 * Queue the measurement for sending, if an endpoint is configured.
	 * 
	 */
	@Override
	public void handle(String measurement) {
		if(m_url != null) {
			// offer returns at once instead of waiting, so a full queue loses the line rather than
			// stalling the caller.
			boolean success = m_queue.offer(measurement);
			if(!success) {
				LOG.error(Logger.EVENT_FAILURE, "No space available");
			}
		}
	}
	
	/**
	 * Convenience method for passing a BDE metric
	 * 
	 */
	public void sendBdeMetric(String tenantId, String bdeName, String bdeMethod, boolean pool, long getreq, long connect, long call, long getresp, long close, long total) {
		handle(getBdeMetric(tenantId, bdeName, bdeMethod, pool, getreq, connect, call, getresp, close, total));
	}
	
	/**
	 * Convenience method for passing a IMS metric
	 * 
	 */
	public void sendImsMetric(String tenantId, String imsMethod, boolean pool, long getreq, long connect, long call, long getresp, long close, long total) {
		handle(getImsMetric(tenantId, imsMethod, pool, getreq, connect, call, getresp, close, total));
	}
	
	private String getTenantId(String tenantId) {
		// Null or empty tenant ids are reported as <None>, so the tenant tag is never empty.
		if(tenantId == null || tenantId.isEmpty()) {
			return "<None>";
		}
		return tenantId;
	}
	
	/**
	 * Format a BDE measurement
	 * 
	 */
	private String getBdeMetric(String tenantId, String bdeName, String bdeMethod, boolean pool, long getreq, long connect, long call, long getresp, long close, long total) {
		// Builds the measurement name and tags, then a space, then the timing fields. For example,
		// tenant null, bdeName B, bdeMethod m, pool true and times 1,2,3,4,5,15 give
		// lnsoap,tenant=<None>,bdeName=B,bdeMethod=m,pool=true
		// getreq=1,connect=2,call=3,getresp=4,close=5,total=15.
		StringBuilder s = new StringBuilder();
		s.append("lnsoap,tenant=");
		s.append(getTenantId(tenantId));
		s.append(",bdeName=");
		s.append(bdeName);
		s.append(",bdeMethod=");
		s.append(bdeMethod);
		s.append(",pool=");
		s.append((pool ? "true" : "false"));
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
	 * Format a IMS measurement
	 * 
	 */
	private String getImsMetric(String tenantId, String imsMethod, boolean pool, long getreq, long connect, long call, long getresp, long close, long total) {
		// Same layout as the BDE line, but named lnims and with one imsMethod tag in place of the
		// two BDE tags.
		StringBuilder s = new StringBuilder();
		s.append("lnims,tenant=");
		s.append(getTenantId(tenantId));
		s.append(",imsMethod=");
		s.append(imsMethod);
		s.append(",pool=");
		s.append((pool ? "true" : "false"));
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
	 * Run the thread daemon
	 * 
	 */
	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted()) {
			try {
				// Blocks until a line is available. Each line gets its own connection, which the
				// finally block disconnects whatever the outcome.
				String item = m_queue.take();
				HttpURLConnection connection = getConnection();
				try (OutputStream out = connection.getOutputStream()) {
				    IOUtils.write(item, out, "UTF-8");
					// Reading the response code completes the POST. Statuses below 300 count as
					// sent; others are logged together with the error body when the server
					// supplies one.
					int httpStatus = connection.getResponseCode();
					if(httpStatus < 300) {
						LOG.debug(Logger.EVENT_SUCCESS, "Sent: " + item);
					} else {
						LOG.error(Logger.EVENT_FAILURE, "HTTP status " + httpStatus + " sending measurement to " + m_url + ": " +
							(connection.getErrorStream() == null ? "" : IOUtils.toString(connection.getErrorStream(), "UTF-8")));
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// A failed send is only logged, and the line is not requeued. With no endpoint
				// configured, getConnection throws here, so lines queued before the URL was
				// cleared are dropped this way.
				LOG.error(Logger.EVENT_FAILURE, "Exception sending measurement to " + m_url, e);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Initialize/Get the singleton instance of this class. A null or empty url disables sending.
	 * 
	 */
	public synchronized static HttpDispatcher getInstance(String url, int size, long interval, ConnectionFactoryImpl cfi) {
		try {
			if(s_instance == null) {
				// ArrayBlockingQueue rejects a size below 1 with IllegalArgumentException, and a
				// malformed URL also throws. Both are caught below: on a first call s_instance
				// stays null, and on a later call the previous endpoint, interval and factory stay
				// in place.
				s_instance = new HttpDispatcher((new ArrayBlockingQueue<String>(size)), (url == null || url.isEmpty()) ? null : new URL(url));
				LOG.info(Logger.EVENT_SUCCESS, "Created: endpoint=" + url + ", capacity=" + size);
			} else {
				s_instance.setUrl((url == null || url.isEmpty()) ? null : new URL(url));
			}
			s_instance.setInterval(interval);
			s_instance.m_connectionFactory = cfi;
		} catch (Exception e) {
			LOG.error(Logger.EVENT_FAILURE, "Exception creating metrics.HttpDispatcher", e);
		}
		return s_instance;
	}

	/**
	 * Get the HTTP dispatcher singleton instance (assuming that it has been initiated in startup, as it should.)
	 * 
	 * @return the singleton instance to forward metrics to
	 */
	public static HttpDispatcher getHttpDispatcher(ConnectionFactoryImpl cfi) {
		// Dereferences s_instance directly, so getInstance must have created it already. The
		// factory given here is used only when none was set before.
		if(s_instance.m_connectionFactory == null) {
			s_instance.m_connectionFactory = cfi;
		}
		return s_instance;
	}
	
	/**
	 * Singleton, allocate when needed
	 * 
	 */
	private HttpDispatcher(BlockingQueue<String> queue, URL url) {
		m_queue = queue;
		setUrl(url);
		// Both worker threads are daemons, so they do not keep the JVM alive at shutdown. They
		// start here in the constructor, which only getInstance calls, and only while no instance
		// exists.
		Thread handler = new Thread(this);
		handler.setName(this.getClass().getSimpleName());
		handler.setDaemon(true);
		handler.start();
		Thread handler2 = new Thread(m_bshellPoolingMetricsPublisher);
		handler2.setName("bshellMetrics");
		handler2.setDaemon(true);
		handler2.start();
	}

	private HttpURLConnection getConnection() throws IOException {
		URL url = m_url;
		if(url == null) {
			throw new IOException("No endpoint configured");
		}
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Five-second connect and read timeouts limit how long one unreachable endpoint can hold
		// up the sender thread.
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
	
	/**
	 * Send one pool metric
	 * 
	 */
	private void sendPoolMetric(PoolStatistics ps) {
		handle(getPoolMetric(ps));
	}

	/**
	 * Send all pool metrics. Convenience method
	 * 
	 */
	public void sendPoolMetrics() {
		// With no factory there is nothing to publish. Otherwise one line per PoolStatistics entry
		// is queued through handle, so pool lines are also dropped when the queue is full or no
		// endpoint is set.
		if(m_connectionFactory != null) {
			List<PoolStatistics> list = m_connectionFactory.getPoolStatistics();
			for(PoolStatistics ps : list) {
				sendPoolMetric(ps);
			}
		}
	}
	
	// Well-known service users are reported as is, other users as a SHA-256 hash.
	private static String getUserSHA(String input) {
		try {
			// Three fixed service account names are kept readable, compared case-insensitively.
			// Any other name becomes the 64-character hex SHA-256 of its UTF-8 bytes.
			if(input.equalsIgnoreCase("svc_ln")) {
				return input;
			} else if(input.equalsIgnoreCase("ion_integration")) {
				return input;
			} else if(input.equalsIgnoreCase("inforln")) {
				return input;
			}
			return DigestUtils.sha256Hex(input.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Do nothing.
		}
		// Reached only after a caught exception, such as the NullPointerException from a null
		// user. In that case null is returned, and the caller appends it as the text null.
		return input;
	}
	
	/**
	 * Format pool measurements
	 * 
	 */
	private String getPoolMetric(PoolStatistics ps) {
		StringBuilder s = new StringBuilder();
		// Produces a line such as lnpool,tenant=<None>,user=<name or hash>
		// bshell_active=2,bshell_idle=1,thread_waiting=0 from the pool counters.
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
