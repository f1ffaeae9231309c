package com.branerix.erpln.jca.bdeclient;

/**
 * Failure of a BDE client call. Callers pass whether the cause came from the JCA connection (a
 * ResourceException) rather than from the client itself.
 */
public class BdeException extends Exception {

  private static final long serialVersionUID = 1L;

  public BdeException(String iMessage) {
    this(iMessage, null, false);
  }

  public BdeException(String iMessage, Throwable iCause) {
    this(iMessage, iCause, false);
  }

  public BdeException(String iMessage, Throwable iCause, boolean iResourceFailure) {
    super(iMessage, iCause);
  }
}
