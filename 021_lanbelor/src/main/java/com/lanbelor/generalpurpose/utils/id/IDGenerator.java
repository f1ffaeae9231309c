package com.lanbelor.generalpurpose.utils.id;

/**
 * Generates unique IDs (e.g. primary keys); the user of a DBAccess hands one in.
 */
public interface IDGenerator
{
  String generate() throws IDGeneratorException;
}
