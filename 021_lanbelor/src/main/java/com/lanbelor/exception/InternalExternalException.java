package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;

/**
 * Carries an internal error (the cause, for the log) under the error info reported to the
 * outside, e.g. the failed web service request.
 */
public class InternalExternalException extends SException
{
  private static final long serialVersionUID = 1L;

  public InternalExternalException(SException objInternal, SExceptionInfo objExternal)
  {
    super(objExternal, objInternal.getMessage(), objInternal.getLocation(), objInternal);
  }
}
