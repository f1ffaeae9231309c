package com.lanbelor.codesystem.define;

import java.util.LinkedHashMap;

/**
 * The class model: the classes a configuration may name, each under its name with a
 * description. The libraries register theirs (COBClassModel* init methods).
 */
public class COBClassModel
{
  private static final COBClassModel objInstance = new COBClassModel();

  private final LinkedHashMap<String, Class<?>> objClasses = new LinkedHashMap<String, Class<?>>();
  private final LinkedHashMap<String, String> objDescriptions = new LinkedHashMap<String, String>();

  public static COBClassModel instance()
  {
    return objInstance;
  }

  /**
   * Registers the class under the name; a name registered again gets the new class.
   */
  public synchronized void addClassDef(String strName, Class<?> objClass, String strDescription)
  {
    objClasses.put(strName, objClass);
    objDescriptions.put(strName, strDescription);
  }

  public synchronized Class<?> getClassDef(String strName)
  {
    return objClasses.get(strName);
  }

  public synchronized String getDescription(String strName)
  {
    return objDescriptions.get(strName);
  }
}
