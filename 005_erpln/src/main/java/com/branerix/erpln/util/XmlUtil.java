package com.branerix.erpln.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers shared by the JCA adapter, the BDE client and the web services. Every factory is
 * created fresh per call and refuses external entities, external DTDs and XInclude.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	public static DocumentBuilderFactory newDocumentBuilderFactory(boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// parser without this feature
		}
	}

	public static DocumentBuilder newDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
		return newDocumentBuilderFactory(namespaceAware).newDocumentBuilder();
	}

	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return newDocumentBuilder(true);
	}

	/**
	 * @return a new empty, namespace-aware document
	 */
	public static Document newDocument() {
		try {
			return newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static TransformerFactory newTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (Exception e) {
			// transformer without this feature
		}
		for (String attribute : new String[] { XMLConstants.ACCESS_EXTERNAL_DTD, XMLConstants.ACCESS_EXTERNAL_STYLESHEET }) {
			try {
				factory.setAttribute(attribute, "");
			} catch (IllegalArgumentException e) {
				// transformer without this attribute
			}
		}
		return factory;
	}

	public static SAXParserFactory createSAXParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setXIncludeAware(false);
		String[][] features = { { XMLConstants.FEATURE_SECURE_PROCESSING, "true" },
				{ "http://xml.org/sax/features/external-general-entities", "false" },
				{ "http://xml.org/sax/features/external-parameter-entities", "false" },
				{ "http://apache.org/xml/features/nonvalidating/load-external-dtd", "false" } };
		for (String[] feature : features) {
			try {
				factory.setFeature(feature[0], Boolean.parseBoolean(feature[1]));
			} catch (Exception e) {
				// parser without this feature
			}
		}
		return factory;
	}

	/**
	 * Creates an element with the given text below the parent and returns it. A null text gives
	 * an empty element.
	 */
	public static Element createChildElementWithText(Element parent, String name, String text) {
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(child);
		return child;
	}

	/**
	 * @return the first child element of the node, or null when it has none
	 */
	public static Element getFirstChildElement(Node parent) {
		return nextElement(parent.getFirstChild());
	}

	/**
	 * @return the next sibling element of the node, or null when it has none
	 */
	public static Element getNextSiblingElement(Node node) {
		return nextElement(node.getNextSibling());
	}

	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	/**
	 * Parses the text as XML and returns its root element.
	 */
	public static Node convertStringToNode(String xml) throws SAXException, IOException {
		return parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	public static Document parse(InputSource source) throws SAXException, IOException {
		try {
			return newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Serializes a node (document or element) to text, without XML declaration.
	 */
	public static String toString(Node node, boolean indent) {
		try {
			Transformer transformer = newTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the XML in the bytes indented for logging; bytes that are no XML come back as text,
	 * null as "null".
	 */
	public static String getPrettyXml(byte[] xml) {
		if (xml == null) {
			return "null";
		}
		try {
			Document document = parse(new InputSource(new ByteArrayInputStream(xml)));
			return toString(document, true);
		} catch (Exception e) {
			return new String(xml, StandardCharsets.UTF_8);
		}
	}
}
