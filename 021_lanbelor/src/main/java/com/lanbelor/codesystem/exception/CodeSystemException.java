package com.lanbelor.codesystem.exception;

/**
 * Raised by a code system when a code is unknown or registered twice.
 */
public class CodeSystemException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CodeSystemException(String strMessage)
  {
    super(strMessage);
  }
}
