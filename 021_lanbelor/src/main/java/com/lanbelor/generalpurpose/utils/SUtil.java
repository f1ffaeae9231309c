/*
 * Tells whether a string is null or has no characters.
 */
package com.lanbelor.generalpurpose.utils;

/**
 * String helpers.
 */
public class SUtil
{
  public static boolean nullOrEmpty(String str)
  {
    return str == null || str.length() == 0;
  }
}
