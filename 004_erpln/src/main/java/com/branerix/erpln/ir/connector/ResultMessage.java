package com.branerix.erpln.ir.connector;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Container class for IRMessage/IRException info, used to pass information
 * upward following failed operations.
 *
 */
public class ResultMessage {

	private static Encoder encoder = ESAPI.encoder();

	private int code;
	private String userDescription;
	private String logDescription;

	private ResultMessage detailedMessage;

	public ResultMessage(IRMessage irMessage, Object... args) {
		setIRMessage(irMessage, args);
	}
	
	public ResultMessage(IRException irException) {
		setIRException(irException);
	}

	public int getCode() {
		return code;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public String getLogDescription() {
		return logDescription;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setLogDescription(String description) {
		this.logDescription = description;
	}

	public final void setIRMessage(IRMessage irMessage, Object... args) {
		this.code = irMessage.messageCode();
		this.userDescription = irMessage.getUserMessage();
		this.logDescription = irMessage.getLogMessage(args);
	}

	public final void setIRException(IRException irException) {
		this.code = irException.getIRMessage().messageCode();
		this.userDescription = irException.getUserMessage();
		this.logDescription = irException.getLogMessage();
	}

	public ResultMessage getDetailedMessage() {
		return detailedMessage;
	}
	
	public void setDetailedMessage(ResultMessage detailedMessage) {
		this.detailedMessage = detailedMessage;
	}

	public boolean isSuccess() {
		// Codes 0 and 1 are counted as successful
		return code < 2;
	}
	
	/**
	 * Generate an XML fragment containing the code and user message. Other
	 * servlets can incorporate this into their response packets to report
	 * success or failure.
	 * @return the status and message elements as XML text
	 */
	public String asXmlFragment() {
		return String.format("<status>%d</status><message>%s</message>", code, encoder.encodeForXML(userDescription));
	}
}
