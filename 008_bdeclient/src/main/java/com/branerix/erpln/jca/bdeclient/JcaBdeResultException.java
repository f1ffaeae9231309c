/*
 * Carries the XML result element of a failed BDE call, wrapping it in a BdeMessage so that
 * getMessage reports that message's text.
 */
package com.branerix.erpln.jca.bdeclient;

import org.w3c.dom.Element;

public class JcaBdeResultException extends BdeException {
	
	  private static final long serialVersionUID = 1L;

	  private BdeMessage mBdeMessage;
	  private Element mResultElement;

	public JcaBdeResultException( Element iBdeMessage ) {
		super("JcaBdeResultException");
		mBdeMessage = new BdeMessage( iBdeMessage );
		mResultElement = iBdeMessage;
	}

	/**
	 * Shares the same message and element objects as the given exception.
	 */
	public JcaBdeResultException( JcaBdeResultException iException ) {
		super( "JcaBdeResultException" );
		mBdeMessage = iException.getBdeMessage();
		mResultElement = iException.getResultElement();
	}
	
	public BdeMessage getBdeMessage() {
		return mBdeMessage;
	}
	
	public Element getResultElement() {
		return mResultElement;
	}
	
	/**
	 * Any exception raised while reading the text is turned into fixed fallback text.
	 */
	@Override
	public String getMessage() {
		try {
			return mBdeMessage.getMessageText();
		} catch ( Exception e ) {
			return "JcaBdeResultException: No messageText present";
		}
	}
}
