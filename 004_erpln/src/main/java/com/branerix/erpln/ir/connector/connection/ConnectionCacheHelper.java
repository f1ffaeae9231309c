package com.branerix.erpln.ir.connector.connection;

import com.branerix.erpln.ir.connector.ConnectorConstants;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;

import java.util.Hashtable;
import java.util.Timer;
import java.util.regex.PatternSyntaxException;

import javax.resource.ResourceException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Helper class for caching bshell connections between the Connector and the
 * back-end system.
 * 
 */
public class ConnectionCacheHelper {

	// Creates a new instance of logger specifically for this class
	private static Logger logger = ESAPI.getLogger(ConnectionCacheHelper.class);
	/**
	 * Activation type set on the spec; with it the ticket is passed as the password.
	 */
	private static final String ACTIVATION_SOCKET_TICKET = "socket_ticket";
	// The ":" (colon) symbol is used as a separator in the jcaUri string
	private static final String JCA_URI_SEPARATOR = ":";
	/**
	 * Indexes into jcaUri split on ':'. Exactly URI_ARGUMENTS parts are required.
	 */
	private static final int HOSTNAME_ARGUMENT = 1;
	private static final int PORT_ARGUMENT = 2;
	private static final int URI_ARGUMENTS = 3;
	// The frequency of checking bshell connectivity in ms
	private static final int TIMER_INTERVAL = 10 * 60 * 1000;
	/**
	 * Shared with the IsAliveTask scheduled below, which removes broken entries from it.
	 */
	private final Hashtable<String, ConnectionImpl> bshellConnections;
	private final Timer timer;
	private final String jcaUri;
	private final String jcaTicket;
	private final ConnectionFactoryImpl jcaConnectionFactory = new ConnectionFactoryImpl();

	/**
	 * Creates an instance containing necessary fields for caching the bshell
	 * connections between the Connector and the back-end system.
	 * 
	 * @param connections
	 *            the cached connections.
	 * @param timer
	 *            the timer used for the regular connection checks.
	 * @param jcaUri
	 *            the JCA URI.
	 * @param jcaTicket
	 *            the JCA ticket.
	 */
	public ConnectionCacheHelper(final Hashtable<String, ConnectionImpl> connections, final Timer timer,
			final String jcaUri, final String jcaTicket) {
		this.bshellConnections = connections;
		this.timer = timer;
		this.jcaUri = jcaUri;
		this.jcaTicket = jcaTicket;
	}

	/**
	 * Gets the bshell connection (adding if necessary).
	 * 
	 * @return instance containing the bshell connection.
	 * @throws ResourceException
	 *             thrown if the adding of a connection was not possible.
	 */
	public ConnectionImpl getConnection() throws ResourceException {
		ConnectionImpl bshellConnection = null;

		// The key is "uri;ticket", so the same URI with a different ticket gets its own
		// connection.
		final String connectionKey = createKey(jcaUri, jcaTicket);
		if (bshellConnections.containsKey(connectionKey)) {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_SUCCESS,
						String.format("Connection obtained from cache for jcaUri '%s'.", jcaUri));
			}
			bshellConnection = bshellConnections.get(connectionKey);
		} else {
			bshellConnection = addConnection();
			bshellConnections.put(connectionKey, bshellConnection);
			logger.info(Logger.EVENT_SUCCESS, "New back-end connection added to cache.");
			// Add the check every timer interval for broken connections AFTER one
			// connection has been added
			if (bshellConnections.size() == 1) {
				// Scheduled when the cache goes from empty to one entry. The first check runs
				// after 1000 ms, then every 600000 ms (10 minutes). IsAliveTask cancels itself
				// when the cache empties, so a new task is created each time; a cancelled
				// TimerTask cannot be scheduled again.
				timer.schedule(new IsAliveTask(bshellConnections), ConnectorConstants.TIMER_DELAY, TIMER_INTERVAL);
				logger.info(Logger.EVENT_SUCCESS, "IsAliveTask timer scheduled.");
			}
		}
		return bshellConnection;
	}

	/**
	 * Creates a key that will be used by the caching, to identify the cached
	 * connection by the URI and the ticket.
	 * 
	 * @param uri
	 *            the JCA URI.
	 * @param ticket
	 *            the jcaTicket.
	 * @return a String key containing the uri and ticket arguments.
	 */
	private String createKey(final String uri, final String ticket) {
		return uri + ";" + ticket;
	}

	/**
	 * Creates a new socket connection with the jcaUri and jcaTicket of this
	 * instance.
	 * 
	 * @throws ResourceException
	 */
	private ConnectionImpl addConnection() throws ResourceException {
		final String[] jcaUriArguments = jcaUri.split(JCA_URI_SEPARATOR);
		if (jcaUriArguments.length != URI_ARGUMENTS) {
			throw new PatternSyntaxException("JCA URI has more than 3 arguments", JCA_URI_SEPARATOR,
					HOSTNAME_ARGUMENT - 1);
		}
		// A non-numeric port throws NumberFormatException.
		final int portNumber = Integer.valueOf(jcaUriArguments[PORT_ARGUMENT]);
		// Slashes become spaces and are then trimmed, so "//host" gives "host".
		final String hostname = jcaUriArguments[HOSTNAME_ARGUMENT].replace('/', ' ').trim();
		final ConnectionSpecImpl spec = new ConnectionSpecImpl();
		spec.setBackend(hostname);
		spec.setActivationType(ACTIVATION_SOCKET_TICKET);
		spec.setPort(portNumber);
		spec.setPassword(jcaTicket);
		final ConnectionImpl newConnection = (ConnectionImpl) jcaConnectionFactory.getConnection(spec);
		if (logger.isInfoEnabled()) {
			logger.info(Logger.EVENT_SUCCESS, String.format(
					"New socket connection created on host '%s' and port number '%s'.", hostname,
					portNumber));
		}

		return newConnection;
	}

	/**
	 * Checks whether a connection for this URI and ticket is cached.
	 */
	public boolean isPresent() {
		return bshellConnections.containsKey(createKey(jcaUri, jcaTicket));
	}

	/**
	 * Close the JCA connection when something went wrong.
	 */
	public void closeConnection() {
		final ConnectionImpl toBeClosed = bshellConnections.remove(createKey(jcaUri, jcaTicket));
		if (toBeClosed != null) {
			try {
				toBeClosed.close();
			} catch (final ResourceException e) {
				logger.warning(Logger.EVENT_FAILURE,
						String.format("Failed to close the JCA connection on URI %s, error cause: '%s'", jcaUri,
								e.getMessage()));
			}
		}
	}
}
