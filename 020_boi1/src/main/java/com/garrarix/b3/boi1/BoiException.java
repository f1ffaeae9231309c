package com.garrarix.b3.boi1;

/**
 * Raised when a BOI call fails in the runtime: a query, a DLL call or the building of the
 * returned business objects.
 */
public class BoiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BoiException(String message)
	{	super(message);
	}

	public BoiException(String message, Throwable cause)
	{	super(message, cause);
	}
}
