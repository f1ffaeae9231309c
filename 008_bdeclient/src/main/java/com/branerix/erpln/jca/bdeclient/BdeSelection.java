package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Selection of a BDE request's ControlArea: the attributes the reply is to hold, one
 * attributeName element each.
 */
public class BdeSelection {

  private final Element mRoot;

  public BdeSelection() {
    Document document = XmlUtil.newDocument();
    mRoot = document.createElement("Selection");
    document.appendChild(mRoot);
  }

  public Element getRoot() {
    return mRoot;
  }

  public void addSelection(String iAttributePath) {
    XmlUtil.createChildElementWithText(mRoot, "attributeName", iAttributePath);
  }
}
