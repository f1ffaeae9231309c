/*
 * Converts a JSON stream into XML by pulling StAX events from a JSON-backed event reader and
 * copying every event unchanged to a plain XML event writer. A depth counter follows element
 * starts and ends so that each element at depth one gets an extra attribute named output with
 * value JSON, written directly after its start event. Both caller streams are closed when
 * conversion ends, and stream errors surface as IOException.
 */
package com.branerix.erpln.json4bde;

import de.odysseus.staxon.json.JsonXMLInputFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class Json2Xml
{
    /**
     * Shared by all instances; both factories are created once when the class loads.
     */
    private static final XMLOutputFactory XML_OUT_FACTORY = XMLOutputFactory.newInstance();
    private static final XMLEventFactory EVENT_FACTORY = XMLEventFactory.newInstance();

    /**
     * Supplied by the constructor; it decides how JSON text is mapped onto XML events.
     */
    private final JsonXMLInputFactory xmlInFactory;

    void convert(InputStream jsonInput, OutputStream xmlOutput) throws IOException
    {
        try
        {
            XMLEventReader jsonReader = xmlInFactory.createXMLEventReader(jsonInput);
            XMLEventWriter xmlWriter = XML_OUT_FACTORY.createXMLEventWriter(xmlOutput);
            try
            {

                int level = 0;
                while (jsonReader.hasNext())
                {
                    XMLEvent event = jsonReader.nextEvent();
                    switch (event.getEventType())
                    {
                        case XMLEvent.START_ELEMENT:
                            xmlWriter.add(event);
                            ++level;
                            if (level == 1)
                            {
                                // The depth is raised after the start event is written, so level 1
                                // means an element with no open ancestor; the attribute must
                                // follow the start event directly, before any content event.
                                xmlWriter.add(EVENT_FACTORY.createAttribute("output", "JSON"));
                            }
                            break;
                        case XMLEvent.END_ELEMENT:
                            xmlWriter.add(event);
                            --level;
                            break;
                        default:
                            xmlWriter.add(event);
                            break;
                    }
                }
            }
            finally
            {
                // Reader and writer are closed here, before the outer finally closes the
                // underlying streams.
                jsonReader.close();
                xmlWriter.close();
            }
        }
        catch (XMLStreamException e)
        {
            // Callers only ever see IOException, with the stream error kept as its cause.
            throw new IOException(e);
        }
        finally
        {
            // Runs on success and failure alike, so the caller's streams are always closed and
            // must not be reused afterwards.
            xmlOutput.close();
            jsonInput.close();
        }
    }

    Json2Xml(JsonXMLInputFactory a_inFactory)
    {
        xmlInFactory = a_inFactory;
    }
}
