/*
 * Converts an XML stream into JSON by walking it with a StAX cursor reader and forwarding each
 * event to a JsonStreamWriter. At each start element the attributes are passed on, then the
 * returned scope records whether any attribute was written and whether a true xsi:nil attribute
 * was seen; that attribute itself is dropped. Whitespace-only text is skipped, processing
 * instructions pass through, and other event types such as comments are ignored. Both streams are
 * closed at the end, and stream errors are rethrown as IOException.
 */
package com.branerix.erpln.json4bde;

import de.odysseus.staxon.json.JsonXMLOutputFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Xml2Json
{
    /**
     * Shared by all instances and configured once in the static block before any reader is
     * created.
     */
    private static final XMLInputFactory XML_IN_FACTORY = XMLInputFactory.newInstance();
    static
    {
        // no DTDs or external entities in the parsed XML
        XML_IN_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XML_IN_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private final JsonXMLOutputFactory xmlOutFactory;

    /**
     * An attribute counts as nil only in this namespace.
     */
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Matches text made only of whitespace; the empty string does not match because of the +.
     */
    private static final Pattern WHITESPACE = Pattern.compile("^\\s+$");

    /**
     * Inserts "content" keys for attributes when necessary to conform with the standard binding
     */
    void convert(InputStream xmlInput, OutputStream jsonOutput) throws IOException
    {
        try
        {
            XMLStreamReader xmlReader = XML_IN_FACTORY.createXMLStreamReader(xmlInput);
            JsonStreamWriter jsonWriter = new JsonStreamWriter(xmlOutFactory.createXMLStreamWriter(jsonOutput));

            try
            {
                // Starts from the current event, normally START_DOCUMENT, and advances only after
                // handling it, so both the first and the last event are processed.
                int type = xmlReader.getEventType();
                while (true)
                {
                    switch (type)
                    {
                        case XMLStreamConstants.START_ELEMENT:
                            boolean hasAttr = false;
                            boolean nillable = false;
                            // The scope is taken before attributes are written and its flags are
                            // set afterwards; they are read only at the matching end element.
                            JsonStreamWriter.EventScope newElement = jsonWriter.writeStartElement(xmlReader.getLocalName());
                            for (int i = 0; i < xmlReader.getAttributeCount(); ++i)
                            {
                                // don't write the nil="true" attribute to not confuse the receiving application
                                boolean nilAttribute = isNillable(xmlReader, i);
                                // One true nil attribute marks the element, whatever other
                                // attributes it carries.
                                nillable |= nilAttribute;
                                if (! nilAttribute)
                                {
                                    jsonWriter.writeAttribute(xmlReader.getAttributeLocalName(i), xmlReader.getAttributeValue(i));
                                    // E.g. <a id="1" xsi:nil="true"/> writes @id and sets both
                                    // flags; as it is nillable and has no text, its end adds no $
                                    // key.
                                    hasAttr = true;
                                }
                            }
                            newElement.setAttr(hasAttr);
                            newElement.setNillable(nillable);
                            break;
                        case XMLStreamConstants.END_ELEMENT:
                            jsonWriter.writeEndElement();
                            break;
                        case XMLStreamConstants.PROCESSING_INSTRUCTION:
                            jsonWriter.writeProcessingInstruction(xmlReader.getPITarget(), xmlReader.getPIData());
                            break;
                        case XMLStreamConstants.CHARACTERS:
                            String text = xmlReader.getText();
                            // ignore whitespace (particularly between start and end elements which are located in an individual line each)
                            if (!WHITESPACE.matcher(text).matches())
                            {
                                jsonWriter.writeCharacters(text);
                            }
                            break;
                        case XMLStreamConstants.START_DOCUMENT:
                            jsonWriter.writeStartDocument();
                            break;
                        case XMLStreamConstants.END_DOCUMENT:
                            jsonWriter.writeEndDocument();
                    }
                    if (!xmlReader.hasNext())
                    {
                        break;
                    }
                    type = xmlReader.next();
                }
            }
            finally
            {
                xmlReader.close();
                // Reader and writer are closed here, before the outer finally closes the
                // underlying streams.
                jsonWriter.close();
            }
        }
        catch (XMLStreamException e)
        {
            // Callers only ever see IOException, with the stream error kept as its cause.
            throw new IOException(e);
        }
        finally
        {
            jsonOutput.close();
            xmlInput.close();
        }
    }

    Xml2Json(JsonXMLOutputFactory factory)
    {
        xmlOutFactory = factory;
    }

    private static boolean isNillable(XMLStreamReader xmlReader, int i)
    {
        // Boolean.parseBoolean ignores case, so nil="TRUE" counts but nil="1" does not, and such
        // an attribute is written out as @nil.
        return "nil".equals(xmlReader.getAttributeLocalName(i)) &&
                XSI_NAMESPACE.equals(xmlReader.getAttributeNamespace(i)) &&
                Boolean.parseBoolean(xmlReader.getAttributeValue(i));
    }
}
