package com.branerix.erpln.protocol;

/**
 * Lets one request at a time use the connection. Releasing a free token does nothing.
 */
public class RequestToken {
	private boolean m_taken;

	public synchronized void getRequestToken() {
		while (m_taken) {
			try {
				wait();
			} catch (final InterruptedException e) {
				// wait again
			}
		}
		m_taken = true;
	}

	public synchronized void releaseRequestToken() {
		m_taken = false;
		notify();
	}
}
