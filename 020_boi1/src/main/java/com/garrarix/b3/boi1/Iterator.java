package com.garrarix.b3.boi1;

/**
 * Walks the business objects that a BOI method returns as a list.
 */
public interface Iterator
{
	/**
	 * @return true when {@link #nextElement()} has another business object to give
	 */
	boolean hasMoreElements() throws BoiException, BoiApplicationException;

	/**
	 * @return the next business object
	 * @throws BoiException when there is none or it cannot be built
	 */
	BusinessObject nextElement() throws BoiException;
}
