package com.garrarix.b3.boi1;

/**
 * Raised when the ERP application refuses a BOI call; a kind of {@link BoiException}.
 */
public class BoiApplicationException extends BoiException
{
	private static final long serialVersionUID = 1L;

	public BoiApplicationException(String message)
	{	super(message);
	}

	public BoiApplicationException(String message, Throwable cause)
	{	super(message, cause);
	}
}
