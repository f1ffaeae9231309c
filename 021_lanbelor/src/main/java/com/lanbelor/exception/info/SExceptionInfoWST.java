package com.lanbelor.exception.info;

/**
 * Error infos reported by the WS-Trust services.
 */
public interface SExceptionInfoWST
{
  SExceptionInfo WST_RequestFailed = new SExceptionInfo("The request failed");
}
