package com.lanbelor.translog.log.obj;

/**
 * The levels of the transaction log, from the least to the most detailed.
 */
public enum STLLevel
{
  ERROR, INFO, DEBUG, TRACE
}
