package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.jca.bdeclient.JcaBdeResultException;

import org.eclipse.core.runtime.IStatus;

/**
 * A failed BDE call, as BdeManager hands it to the plug-in's callers: the result exception of the
 * BDE client together with the IStatus made from its message.
 */
public class BdeResultException extends JcaBdeResultException {

	private static final long serialVersionUID = 1L;

	private transient IStatus mStatus;

	/**
	 * @param iResultException the result exception of the BDE client
	 * @param iStatus the status made from its message, or null when it carries none
	 */
	public BdeResultException(JcaBdeResultException iResultException, IStatus iStatus) {
		super(iResultException);
		mStatus = iStatus;
	}

	/**
	 * @return the status made from the message of the result, or null
	 */
	public IStatus getStatus() {
		return mStatus;
	}
}
