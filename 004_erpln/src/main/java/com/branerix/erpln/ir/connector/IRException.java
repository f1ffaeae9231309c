package com.branerix.erpln.ir.connector;

/**
 * Checked exception class for 'handled' IR exceptions. It can contain two messages, one which is user-directed,
 * the other which is a technical text that is meant for the server administrator.<br><br>
 * 
 * You can, and should, add arguments to the exception for the technical log message.<br><br>
 *  
 */
public class IRException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IRMessage irMessage;			// primary message
	private Object[] messageArguments;

	/**
	 * Create exception for the given IRMessage.
	 * Arguments can be used to format the technical log message, which can be retrieved
	 * with <code>getLogMessage</code> below.
	 */
	public IRException(IRMessage irMessage, Object... args) {
		this.irMessage = irMessage;
		// Arguments are used only by getLogMessage. The user message never includes them.
		messageArguments = args;
	}

	/**
	 * Returns the primary message belonging to this exception.
	 */
	public IRMessage getIRMessage() {
		return irMessage;
	}

	/**
	 * Returns the second, technical log message belonging to this exception. Any arguments are substituted.
	 */
	public String getLogMessage() {
		// If the arguments do not match the placeholders, the plain user message is returned
		// instead.
		return irMessage.getLogMessage(messageArguments);
	}

	/**
	 * The user (mostly GUI) message belonging to this exception.
	 */
	public String getUserMessage()	{
		return irMessage.getUserMessage();
	}
}
