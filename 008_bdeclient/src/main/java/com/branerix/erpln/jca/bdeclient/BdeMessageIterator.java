package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Element;

/**
 * Runs over the messages below an element: every child element of an information area, or the
 * children of one name (the MessageDetails of a message).
 */
public class BdeMessageIterator {

  private final String mName;
  private Element mNext;

  public BdeMessageIterator(Element iInformationArea) {
    this(iInformationArea, null);
  }

  BdeMessageIterator(Element iParent, String iName) {
    mName = iName;
    mNext = skip(iParent == null ? null : XmlUtil.getFirstChildElement(iParent));
  }

  public boolean hasMoreElements() {
    return mNext != null;
  }

  public BdeMessage nextElement() {
    BdeMessage message = new BdeMessage(mNext);
    mNext = skip(XmlUtil.getNextSiblingElement(mNext));
    return message;
  }

  private Element skip(Element iElement) {
    while (mName != null && iElement != null && !mName.equals(iElement.getNodeName())) {
      iElement = XmlUtil.getNextSiblingElement(iElement);
    }
    return iElement;
  }
}
