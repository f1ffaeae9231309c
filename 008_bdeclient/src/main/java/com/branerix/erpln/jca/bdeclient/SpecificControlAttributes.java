package com.branerix.erpln.jca.bdeclient;

import java.util.Arrays;
import java.util.List;

/**
 * Control attributes that a BDE has beyond the generic ones, named by a meta data text: entries
 * separated by ';', an entry is the attribute name, optionally followed by ':' and the methods it
 * belongs to, separated by ',' (e.g. "company;sessionID:List,Show"). An attribute is addressed
 * by its index in that text. A value that is set goes into the ControlArea of each request of its
 * methods (of every method when none are named), and is refreshed from the ControlArea of the
 * reply when that holds the attribute.
 */
class SpecificControlAttributes {

  private final String[] mNames;
  private final List<?>[] mMethods;
  private final String[] mValues;

  SpecificControlAttributes(String iMetaData) {
    String[] entries = iMetaData == null || iMetaData.trim().isEmpty()
            ? new String[0] : iMetaData.split(";");
    mNames = new String[entries.length];
    mMethods = new List<?>[entries.length];
    mValues = new String[entries.length];
    for (int i = 0; i < entries.length; i++) {
      String[] parts = entries[i].split(":", 2);
      mNames[i] = parts[0].trim();
      mMethods[i] = parts.length > 1 ? Arrays.asList(parts[1].trim().split("\\s*,\\s*")) : null;
    }
  }

  void setAttributesForMethodInRequest(String iMethod, BdeRequest iRequest) {
    for (int i = 0; i < mNames.length; i++) {
      if (mValues[i] != null && appliesTo(i, iMethod)) {
        iRequest.setControlAttribute(mNames[i], mValues[i]);
      }
    }
  }

  void retrieveAttributesFromReply(String iMethod, BdeReply iReply) {
    for (int i = 0; i < mNames.length; i++) {
      String value = iReply.getControlAttribute(mNames[i]);
      if (value != null && appliesTo(i, iMethod)) {
        mValues[i] = value;
      }
    }
  }

  void setControlAttribute(int iIndex, String iValue) throws BdeException {
    checkIndex(iIndex);
    mValues[iIndex] = iValue;
  }

  String getControlAttribute(int iIndex) throws BdeException {
    checkIndex(iIndex);
    return mValues[iIndex];
  }

  void unSetSpecificControlAttribute(int iIndex) {
    if (0 <= iIndex && iIndex < mValues.length) {
      mValues[iIndex] = null;
    }
  }

  boolean hasControlAttribute(int iIndex) {
    return 0 <= iIndex && iIndex < mValues.length && mValues[iIndex] != null;
  }

  private boolean appliesTo(int iIndex, String iMethod) {
    return mMethods[iIndex] == null || mMethods[iIndex].contains(iMethod);
  }

  private void checkIndex(int iIndex) throws BdeException {
    if (iIndex < 0 || iIndex >= mNames.length) {
      throw new BdeException("No specific control attribute " + iIndex);
    }
  }
}
