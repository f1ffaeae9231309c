package com.branerix.erpln.jca.bdeclient;

import org.w3c.dom.Element;

/**
 * The MessageReference of a message: what the message is about (messageReferenceType) and which
 * object (messageReferenceInfo).
 */
public class BdeMessageReference {

  private final Element mReference;

  BdeMessageReference(Element iReference) {
    mReference = iReference;
  }

  public String getMessageReferenceInfo() {
    Element type = BdeMessage.getChild(mReference, "messageReferenceType");
    Element info = BdeMessage.getChild(mReference, "messageReferenceInfo");
    String text = info == null ? "" : info.getTextContent();
    return type == null ? text : type.getTextContent() + ": " + text;
  }
}
