package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the reply of one BDE method call: the BDE objects in its DataArea, the iteratorID and
 * other control attributes in its ControlArea, the messages in its InformationArea.
 */
class BdeReply {

  private final Element mResponse;

  BdeReply(Element iResult) throws BdeException {
    if (iResult == null) {
      throw new BdeException("No reply");
    }
    mResponse = iResult;
  }

  Element getResponse() {
    return mResponse;
  }

  /**
   * @return the first BDE object of the DataArea, or null
   */
  Element getBde() {
    Element data = BdeMessage.getChild(mResponse, "DataArea");
    return data == null ? null : XmlUtil.getFirstChildElement(data);
  }

  List<Element> getBdes() {
    List<Element> bdes = new ArrayList<Element>();
    for (Element bde = getBde(); bde != null; bde = XmlUtil.getNextSiblingElement(bde)) {
      bdes.add(bde);
    }
    return bdes;
  }

  Element getInformationArea() {
    return BdeMessage.getChild(mResponse, "InformationArea");
  }

  /**
   * @return the text of the named ControlArea element, or null when the reply has none
   */
  String getControlAttribute(String iName) {
    Element attribute = BdeMessage.getChild(BdeMessage.getChild(mResponse, "ControlArea"), iName);
    return attribute == null ? null : attribute.getTextContent();
  }
}
