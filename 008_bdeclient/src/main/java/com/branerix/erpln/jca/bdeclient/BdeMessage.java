package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Element;

/**
 * One message of a BDE reply: an element with messageType and messageText, and optionally a
 * MessageReference and repeated MessageDetails elements, each of them a message again. The result
 * of a failed call is such a message too.
 */
public class BdeMessage {

  private final Element mMessage;

  public BdeMessage(Element iMessage) {
    mMessage = iMessage;
  }

  public String getMessageText() throws BdeException {
    return getRequiredText("messageText");
  }

  public String getMessageType() throws BdeException {
    return getRequiredText("messageType");
  }

  public boolean hasMessageDetails() {
    return getChild(mMessage, "MessageDetails") != null;
  }

  public MessageDetails getMessageDetails() {
    return new MessageDetails();
  }

  public boolean hasMessageReference() {
    return getChild(mMessage, "MessageReference") != null;
  }

  public BdeMessageReference getMessageReference() {
    Element reference = getChild(mMessage, "MessageReference");
    return reference == null ? null : new BdeMessageReference(reference);
  }

  private String getRequiredText(String iName) throws BdeException {
    Element child = getChild(mMessage, iName);
    if (child == null) {
      throw new BdeException("Message has no " + iName);
    }
    return child.getTextContent();
  }

  /**
   * @return the first child element with this name, or null (also for a null parent)
   */
  static Element getChild(Element iParent, String iName) {
    Element child = iParent == null ? null : XmlUtil.getFirstChildElement(iParent);
    while (child != null && !iName.equals(child.getNodeName())) {
      child = XmlUtil.getNextSiblingElement(child);
    }
    return child;
  }

  /**
   * The detail messages of this message.
   */
  public class MessageDetails {
    public BdeMessageIterator getMessages() {
      return new BdeMessageIterator(mMessage, "MessageDetails");
    }
  }
}
