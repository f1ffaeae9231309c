package com.branerix.erpln.metrics;

/**
 * This interface defines a dispatcher. Takes a string and passes that along
 * in a best effort manner, without blocking or waiting for acknowledgement.
 * 
 *
 */
public interface Dispatcher
{

	/**
	 * Must return without blocking; the caller gets no sign of delivery.
	 */
	void handle(String measure);

}
