package com.lanbelor.exception.info;

import java.io.Serializable;

/**
 * An error info: the text of one kind of error. The constants of this class and of the
 * SExceptionInfo* holders are the infos the SException carries.
 */
public class SExceptionInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final SExceptionInfo UnableToOpenDtoDbConnection = new SExceptionInfo("Unable to open the DTO database connection");
  public static final SExceptionInfo UnableToCloseDtoDbConnection = new SExceptionInfo("Unable to close the DTO database connection");

  private final String strText;

  public SExceptionInfo(String strText)
  {
    this.strText = strText;
  }

  @Override
  public String toString()
  {
    return strText;
  }
}
