package com.branerix.erpln.jca;

/**
 * Receives the BDE messages the backend publishes to an activated listener.
 */
public interface BDEConsumer {

	/**
	 * @return the status sent back to the publisher: 0 or more is accepted, negative is refused
	 */
	int onBDEMessage(byte[] bdeMessage);
}
