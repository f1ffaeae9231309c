package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IntStringKey;

/**
 * A named set of codes (e.g. the states of an assertion).
 */
public interface SusiResource
{
  /**
   * Returns the code whose number or name (case-insensitive) is the given text.
   * @throws CodeSystemException if no code of this resource matches
   */
  IntStringKey getCINotNull(String strCode) throws CodeSystemException;
}
