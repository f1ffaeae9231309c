package com.lanbelor.xml.inspection;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read-only helpers on DOM trees.
 */
public class XmlInspector
{
  /**
   * @return the value of the attribute (no namespace), or null if the element has none.
   */
  public static String getAttributeValue(Element objElement, String strAttribute)
  {
    return objElement.hasAttribute(strAttribute) ? objElement.getAttribute(strAttribute) : null;
  }

  /**
   * Adds to objResult, in document order, the elements below objRoot with the given local name
   * and namespace. With bolFirstOnly only the first one found is added.
   */
  public static void getSpecificElementsByName(ArrayList<Element> objResult, Element objRoot, String strLocalName, String strNamespace, boolean bolFirstOnly)
  {
    for (Node objNode = objRoot.getFirstChild(); objNode != null; objNode = objNode.getNextSibling())
    {
      if (bolFirstOnly && !objResult.isEmpty())
      {
        return;
      }
      if (objNode.getNodeType() == Node.ELEMENT_NODE)
      {
        if (strLocalName.equals(objNode.getLocalName()) && strNamespace.equals(objNode.getNamespaceURI()))
        {
          objResult.add((Element)objNode);
        }
        getSpecificElementsByName(objResult, (Element)objNode, strLocalName, strNamespace, bolFirstOnly);
      }
    }
  }
}
