package com.branerix.erpln.ir.connector.connection;

import com.branerix.erpln.ir.connector.TransferFile;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Task that is called by a timer. It invokes a BaanDLLCall API that checks
 * whether a cached bshell connection is still in place and removes it from the
 * cache when not. Also at this point in time the cached files that belong to
 * this bshell connection are removed.
 * 
 * 
 */
public class IsAliveTask extends TimerTask {

	// Creates a new instance of logger specifically for this class
	private static Logger logger = ESAPI.getLogger(IsAliveTask.class);
	private static final String LIBRARY_NAME = "ottidebl100sf00";
	private static final String METHOD_NAME = "ttide.bl100sf00.execute.get.tiv";
	/**
	 * Same table ConnectionCacheHelper caches into; this task removes entries from it.
	 */
	private final Hashtable<String, ConnectionImpl> bshellConnections;

	/**
	 * Constructor.
	 * 
	 * @param bshellConnections
	 *            connections to the back end.
	 */
	public IsAliveTask(final Hashtable<String, ConnectionImpl> bshellConnections) {
		this.bshellConnections = bshellConnections;
	}

	/**
	 * This method is called every time the timer object is calling it.
	 */
	@Override
	public void run() {
		try {
			final int keysLength = bshellConnections.size();
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED,
						String.format("Regular check on %s cached connection(s)", keysLength));
			}
			final Set<Map.Entry<String, ConnectionImpl>> set = bshellConnections.entrySet();
			// Removal goes through the iterator, which avoids ConcurrentModificationException from
			// this loop itself. A put from another thread during the loop can still make the
			// iterator throw; the outer catch logs it, and the next run checks again.
			for (final Iterator<Map.Entry<String, ConnectionImpl>> it = set.iterator(); it.hasNext();) {
				final Map.Entry<String, ConnectionImpl> connection = it.next();
				final ConnectionImpl bshellConnection = connection.getValue();
				final BaanDLLCall call = new BaanDLLCall();
				call.attachConnection(bshellConnection);
				call.setDLL(LIBRARY_NAME);
				call.setFunction(METHOD_NAME);
				try {
					// Any call that returns counts as alive. Only BaanDLLCallException marks the
					// connection as broken.
					call.execute();
				} catch (final BaanDLLCallException e) {
					// Remove this connection from the cache. And delete the
					// files associated with it as well
					if (logger.isInfoEnabled()) {
						// Only the URI part of the key is logged, not the ticket
						logger.info(Logger.EVENT_UNSPECIFIED, String
								.format("Removing non-functional connection '%s' from cache.",
										connection.getKey().split(";")[0]));
					}
					// Removed before its data files are deleted, so the next getConnection for
					// this key creates a new connection.
					it.remove();
					// Delete the cached data files of the removed connection.
					TransferFile.getCacheChecker().deleteDatafilesForConnection(bshellConnection);
				}
			}

			// Cancel the timer when no connections are cached anymore.
			if (set.size() == 0) {
				logger.info(Logger.EVENT_SUCCESS,
						"Closed the timer for regular checks since no connections are cached anymore.");
				// Cancels only this task, not the shared Timer, so ConnectionCacheHelper can
				// schedule a new task when a connection is added again.
				this.cancel();
			}
		} catch (final Throwable t) {
			// Catching all Throwables including Errors and RuntimeExceptions as
			// well as Exceptions
			logger.error(Logger.EVENT_FAILURE, "Unexpected error during check for broken connections", t);
		}
	}

}
