/*
 * Checked exception that pairs an SExceptionInfo with optional details, the location where it was
 * raised and an optional cause. The three shorter constructors pass null into the four-argument
 * one, and getMessage joins the parts into one line.
 */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;

/**
 * Checked exception of the lanbelor libraries: an error info (what went wrong), an optional
 * message (details) and the location (class and method) where it was raised.
 */
public class SException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final SExceptionInfo objInfo;
  private final String strDetails;
  private String strLocation;

  public SException(SExceptionInfo objInfo, String strLocation)
  {
    this(objInfo, null, strLocation, null);
  }

  public SException(SExceptionInfo objInfo, String strLocation, Throwable objCause)
  {
    this(objInfo, null, strLocation, objCause);
  }

  public SException(SExceptionInfo objInfo, String strDetails, String strLocation)
  {
    this(objInfo, strDetails, strLocation, null);
  }

  public SException(SExceptionInfo objInfo, String strDetails, String strLocation, Throwable objCause)
  {
    super(objCause);
    this.objInfo = objInfo;
    this.strDetails = strDetails;
    // The location is the only mutable part, so setLocation can restamp it after construction.
    this.strLocation = strLocation;
  }

  public SExceptionInfo getInfo()
  {
    return objInfo;
  }

  public String getLocation()
  {
    return strLocation;
  }

  public void setLocation(String strLocation)
  {
    this.strLocation = strLocation;
  }

  @Override
  public String getMessage()
  {
    // Example: info "The DTO is null", details "pk" and location "Dao.load" give "The DTO is null:
    // pk [Dao.load]"; without details the colon part is dropped.
    return objInfo + (strDetails != null ? ": " + strDetails : "") + " [" + strLocation + "]";
  }
}
