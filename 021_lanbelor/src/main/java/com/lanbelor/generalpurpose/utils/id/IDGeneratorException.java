/*
 * Checked failure of IDGenerator.generate, carrying a message and the underlying cause.
 */
package com.lanbelor.generalpurpose.utils.id;

public class IDGeneratorException extends Exception
{
  private static final long serialVersionUID = 1L;

  public IDGeneratorException(String strMessage, Throwable objCause)
  {
    super(strMessage, objCause);
  }
}
