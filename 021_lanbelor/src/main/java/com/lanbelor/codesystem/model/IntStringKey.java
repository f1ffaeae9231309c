package com.lanbelor.codesystem.model;

import java.io.Serializable;

/**
 * A code of a code system: its number (as stored in the database) and its name.
 */
public class IntStringKey implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Integer intValue;
  private final String strValue;

  public IntStringKey(int intValue, String strValue)
  {
    this.intValue = Integer.valueOf(intValue);
    this.strValue = strValue;
  }

  public Integer intValue()
  {
    return intValue;
  }

  public String stringValue()
  {
    return strValue;
  }

  @Override
  public String toString()
  {
    return strValue + "(" + intValue + ")";
  }
}
