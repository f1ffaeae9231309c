/*
 * Parses a file or builds a new document with one root element, and keeps that document in a field
 * so createXMLString can later serialize it; the file overload of writeXMLtoFile instead
 * serializes the document it is given. Both serializing paths first strip whitespace-only text
 * between elements, then let a JAXP Transformer indent the output in UTF-8. createXMLString must
 * follow a readDocument or newDocument call, since the field starts out null.
 */
package com.branerix.install.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads an XML file into a DOM (kept for createXMLString) and writes documents back, indented.
 */
public class InstallerXML {

    private Document m_document;

    public Document readDocument(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading a DOCTYPE's external DTD; a parser that does not recognise
        // this feature makes setFeature throw.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Replaces any earlier kept document.
        m_document = factory.newDocumentBuilder().parse(new File(path));
        return m_document;
    }

    public Document newDocument(String rootName) throws Exception {
        m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        m_document.appendChild(m_document.createElement(rootName));
        return m_document;
    }

    /** The last document read, indented by indent spaces (JAXP has no line width; width is unused). */
    public String createXMLString(int indent, int width) throws Exception {
        StringWriter out = new StringWriter();
        // serialize changes the kept document itself: whitespace text is removed and standalone is
        // set.
        serialize(m_document, indent, out);
        return out.toString();
    }

    /**
     * The string is written as given, with no reformatting.
     */
    public void writeXMLtoFile(String path, String xml) throws Exception {
        GeneralUtils.writeFile(path, xml);
    }

    public void writeXMLtoFile(Document document, File file) throws Exception {
        // The writer's UTF-8 matches the encoding the transformer declares.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            serialize(document, 4, out);
        }
    }

    private static void serialize(Document document, int indent, Writer out) throws Exception {
        dropIndentation(document.getDocumentElement());
        document.setXmlStandalone(true);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This indent-amount property is specific to the JDK and Apache transformers; other
        // transformers may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    /** Removes whitespace-only text between elements, so indenting a read file adds no blank lines. */
    private static void dropIndentation(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is taken before any removal, because a removed child no longer
            // links to its siblings.
            Node next = child.getNextSibling();
            // Only plain text nodes count, so "\n    " between tags is dropped, while CDATA
            // sections and text with other characters stay.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                dropIndentation(child);
            }
            child = next;
        }
    }
}
