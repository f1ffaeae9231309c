/*
 * Collects the parts of one BDE method call through setters and turns them into a DOM tree only
 * when createRequestElement is called. The setters only store values, so they may be called in any
 * order and any number of times, and the last value wins. The fixed child order of the ControlArea
 * comes entirely from createRequestElement. Caller elements are deep-copied into a new document on
 * each build, so the request never takes ownership of them.
 */
package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the request of one BDE method call:
 * <pre>
 * &lt;{method}Request>
 *   &lt;ControlArea> processingScope, localTime, Selection, Filter, iteratorID, iteratorFetchSize,
 *     specific control attributes, application control data &lt;/ControlArea>
 *   &lt;DataArea> the BDE element &lt;/DataArea>
 * &lt;/{method}Request>
 * </pre>
 * Parts that are not set are left out, the ControlArea and DataArea too when they stay empty.
 */
class BdeRequest {

  private final String mMethod;
  private Element mBdeElement;
  private Element mSelection;
  private Element mFilter;
  private Element mApplicationControlData;
  /**
   * Zero, the default, means not set: createRequestElement then writes no processingScope element.
   */
  private int mProcessingScope;
  private boolean mLocalTime;
  private String mIteratorID;
  /**
   * Written only when greater than zero; a size of zero or below leaves iteratorFetchSize out.
   */
  private int mIteratorFetchSize;
  /**
   * LinkedHashMap keeps the order of first insertion, so specific attributes appear in the
   * ControlArea in the order they were first set; setting the same name again replaces its value
   * in place.
   */
  private final Map<String, String> mControlAttributes = new LinkedHashMap<String, String>();

  BdeRequest(String iMethod) {
    mMethod = iMethod;
  }

  void setBdeElement(Element iBdeElement) {
    mBdeElement = iBdeElement;
  }

  void setSelection(Element iSelection) {
    mSelection = iSelection;
  }

  void setFilter(Element iFilter) {
    mFilter = iFilter;
  }

  void setApplicationControlData(Element iApplicationControlData) {
    mApplicationControlData = iApplicationControlData;
  }

  void setProcessingScope(int iProcessingScope) {
    mProcessingScope = iProcessingScope;
  }

  void setLocalTime(boolean iLocalTime) {
    mLocalTime = iLocalTime;
  }

  void setIteratorID(String iIteratorID) {
    mIteratorID = iIteratorID;
  }

  void setIteratorFetchSize(int iIteratorFetchSize) {
    mIteratorFetchSize = iIteratorFetchSize;
  }

  void setControlAttribute(String iName, String iValue) {
    mControlAttributes.put(iName, iValue);
  }

  /**
   * Each call starts a new document, so two calls yield independent trees built from the settings
   * current at that moment.
   */
  Element createRequestElement() {
    Document document = XmlUtil.newDocument();
    Element request = document.createElement(mMethod + "Request");
    document.appendChild(request);

    Element control = document.createElement("ControlArea");
    if (mProcessingScope != 0) {
      XmlUtil.createChildElementWithText(control, "processingScope", String.valueOf(mProcessingScope));
    }
    if (mLocalTime) {
      XmlUtil.createChildElementWithText(control, "localTime", "true");
    }
    importInto(control, mSelection);
    importInto(control, mFilter);
    if (mIteratorID != null) {
      XmlUtil.createChildElementWithText(control, "iteratorID", mIteratorID);
    }
    if (mIteratorFetchSize > 0) {
      XmlUtil.createChildElementWithText(control, "iteratorFetchSize", String.valueOf(mIteratorFetchSize));
    }
    for (Map.Entry<String, String> attribute : mControlAttributes.entrySet()) {
      XmlUtil.createChildElementWithText(control, attribute.getKey(), attribute.getValue());
    }
    importInto(control, mApplicationControlData);
    // For example, a request with only a BDE element set becomes {method}Request holding just a
    // DataArea.
    if (control.hasChildNodes()) {
      request.appendChild(control);
    }

    if (mBdeElement != null) {
      Element data = document.createElement("DataArea");
      importInto(data, mBdeElement);
      request.appendChild(data);
    }
    return request;
  }

  /**
   * A node from another document cannot be appended directly, so a deep copy is first imported
   * into the parent's document; a null element is skipped.
   */
  private static void importInto(Element iParent, Element iElement) {
    if (iElement != null) {
      iParent.appendChild(iParent.getOwnerDocument().importNode(iElement, true));
    }
  }
}
