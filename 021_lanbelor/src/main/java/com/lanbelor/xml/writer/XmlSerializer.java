/*
 * Writes a DOM document to an output stream through an identity Transformer, which is created anew
 * from the default TransformerFactory on every call and keeps that Transformer's default output
 * settings.
 */
package com.lanbelor.xml.writer;

import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as XML text (UTF-8).
 */
public class XmlSerializer
{
  public void serialize(Document objDocument, OutputStream objOut) throws TransformerException
  {
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(objDocument), new StreamResult(objOut));
  }
}
