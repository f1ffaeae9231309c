package com.branerix.erpln.soap;

import com.branerix.erpln.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers of the web services; the work is done by com.branerix.erpln.util.XmlUtil.
 * All documents are namespace-aware, all factories are new per call and secure against external
 * entities.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * Reads a message payload into a new document.
	 */
	public static Document SourceToDocument(Source source) throws TransformerException {
		if (source instanceof DOMSource && ((DOMSource) source).getNode() instanceof Document) {
			return (Document) ((DOMSource) source).getNode();
		}
		Document document = XmlUtil.newDocument();
		XmlUtil.newTransformerFactory().newTransformer().transform(source, new DOMResult(document));
		return document;
	}

	public static Document StringToDocument(String xml) throws SAXException, IOException {
		return XmlUtil.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * @return the node as XML text, without XML declaration
	 */
	public static String XmlToString(Node node) {
		return XmlUtil.toString(node, false);
	}

	/**
	 * Creates an element as root of a new document; an empty namespace gives none.
	 */
	public static Element createElement(String localName, String namespaceURI) {
		Document document = XmlUtil.newDocument();
		Element element = document.createElementNS(namespaceURI == null || namespaceURI.isEmpty() ? null : namespaceURI, localName);
		document.appendChild(element);
		return element;
	}

	public static Element getFirstChildElement(Element parent) {
		return XmlUtil.getFirstChildElement(parent);
	}

	public static Element getNextSiblingElement(Element element) {
		return XmlUtil.getNextSiblingElement(element);
	}

	public static DocumentBuilderFactory getSecureDocumentBuilderFactory() {
		return XmlUtil.newDocumentBuilderFactory(false);
	}

	public static TransformerFactory getSecureTransformerFactory() {
		return XmlUtil.newTransformerFactory();
	}
}
