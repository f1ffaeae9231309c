/*
 * Named set of codes kept in insertion order. addChild rejects a code whose number or name clashes
 * with one already held, and getCINotNull finds a code by its number text or its name. Both lock
 * the instance.
 */
package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IntStringKey;

import java.util.ArrayList;

public class SusiResourceImpl implements SusiResource
{
  private final String strName;
  private final ArrayList<IntStringKey> objChilds = new ArrayList<IntStringKey>();

  public SusiResourceImpl(String strName)
  {
    this.strName = strName;
  }

  /**
   * Adds a code. A code with the same number or name (case-insensitive) must not be there yet.
   */
  public synchronized void addChild(IntStringKey objChild) throws CodeSystemException
  {
    for (IntStringKey objKey : objChilds)
    {
      // Example: with (1, "open") held, both (1, "x") and (2, "OPEN") are rejected.
      if (objKey.intValue().equals(objChild.intValue()) || objKey.stringValue().equalsIgnoreCase(objChild.stringValue()))
      {
        throw new CodeSystemException("Code " + objChild + " clashes with " + objKey + " in " + strName);
      }
    }
    objChilds.add(objChild);
  }

  public synchronized IntStringKey getCINotNull(String strCode) throws CodeSystemException
  {
    for (IntStringKey objKey : objChilds)
    {
      // The number is compared as its text form, not parsed, and the first match in insertion
      // order wins.
      if (objKey.intValue().toString().equals(strCode) || objKey.stringValue().equalsIgnoreCase(strCode))
      {
        return objKey;
      }
    }
    throw new CodeSystemException("Unknown code '" + strCode + "' in " + strName);
  }
}
