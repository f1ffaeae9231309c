package com.lanbelor.xml.creation;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Builds DOM documents.
 */
public class XmlCreator
{
  /**
   * Parses the bytes into a namespace-aware document; null bytes give null.
   */
  public static Document createDocument(byte[] objData) throws Exception
  {
    if (objData == null)
    {
      return null;
    }
    DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
    objFactory.setNamespaceAware(true);
    return objFactory.newDocumentBuilder().parse(new ByteArrayInputStream(objData));
  }
}
