/*
 * Adapts StAX-style write calls onto a StAXON JSON stream writer, buffering each element's text
 * until its end so the value's shape can be chosen then. A stack of EventScope objects, pushed on
 * start document and start element and popped on end element, records for each open element
 * whether it has attributes, children or a nillable mark. At the end an element becomes empty
 * content, no content, a plain value, or an object with its text under the $ key, depending on
 * those flags. Text starting with # becomes a JSON boolean or number where it parses. Callers set
 * the flags on the scope returned by writeStartElement before that element ends.
 */
package com.branerix.erpln.json4bde;

import de.odysseus.staxon.json.JsonXMLStreamWriter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

/**
 * <code>JsonStreamWriter</code> transforms a native XML to a JSON stream.
 */
class JsonStreamWriter
{
    /**
     * Key under which element text is written when the element is also an object.
     */
    private static final String JSON_CONTENT_KEY = "$";
    private static final String JSON_ATTR_KEY_PREFIX = "@";

    /**
     * Matched against lowercased text, so #TRUE also yields true.
     */
    private static final Pattern PRIMITIVE_BOOLEAN = Pattern.compile("#(true|false)");
    /**
     * Minus signs may appear anywhere, so #1-2 matches yet fails Long.parseLong.
     */
    private static final Pattern PRIMITIVE_INTEGER = Pattern.compile("#([0-9\\-]+)");
    /**
     * Also matches non-numbers such as #1.2.3, which Double.parseDouble rejects.
     */
    private static final Pattern PRIMITIVE_FLOAT = Pattern.compile("#([0-9.\\-eE]+)");

    private final JsonXMLStreamWriter m_streamWriter;

    /**
     * the scopes of the currently open elements, innermost first
     */
    private final Deque<EventScope> m_events = new ArrayDeque<EventScope>();

    public JsonStreamWriter(JsonXMLStreamWriter a_streamWriter)
    {
        super();
        m_streamWriter = a_streamWriter;
    }

    public void writeStartDocument() throws XMLStreamException
    {
        m_streamWriter.writeStartDocument();
        // The root scope stays below all element scopes as long as starts and ends balance, so
        // writeStartElement always has a parent to mark.
        m_events.push(new EventScope("root"));
    }

    public void writeEndDocument() throws XMLStreamException
    {
        m_streamWriter.writeEndDocument();
        // Discards whatever scopes remain, including root.
        m_events.clear();
    }

    public EventScope writeStartElement(String a_localName) throws XMLStreamException
    {
        // tell the parent that it has children
        m_events.peek().setChildren(true);

        EventScope newElement = new EventScope(a_localName);
        m_events.push(newElement);
        m_streamWriter.writeStartElement(a_localName);
        return newElement;
    }

    public void writeCharacters(String a_text) throws XMLStreamException
    {
        // Text is only collected here and written when the element ends, after all its attributes,
        // so split character events merge into one value.
        m_events.peek().append(a_text);
    }

    public void writeAttribute(String a_attributeLocalName, String a_attributeValue) throws XMLStreamException
    {
        // The attribute is emitted at once as its own key, ahead of the element's buffered text,
        // and its value gets the same # handling as text.
        if (JSON_CONTENT_KEY.equals(a_attributeLocalName))
        {
            m_streamWriter.writeStartElement(JSON_CONTENT_KEY);
        }
        else
        {
            m_streamWriter.writeStartElement(JSON_ATTR_KEY_PREFIX + a_attributeLocalName);
        }
        writeEnrichedText(a_attributeValue);
        m_streamWriter.writeEndElement();
    }

    public void writeEndElement() throws XMLStreamException
    {
        EventScope element = m_events.pop();

        String text = element.getText();
        if (text.isEmpty())
        {
            // A nillable element with no text writes no content between its start and end.
            if (! element.isNillable())
            {
                // emit an empty content if the element itself has attributes but no children
                if (element.hasAttr() && ! element.hasChildren())
                {
                    m_streamWriter.writeStartElement(JSON_CONTENT_KEY);
                    m_streamWriter.writeCharacters("");
                    m_streamWriter.writeEndElement();
                }
                else
                {
                    // Covers an empty element without attributes and an empty one with children;
                    // e.g. <a/> gets empty characters as its value.
                    m_streamWriter.writeCharacters("");
                }
            }
        }
        else
        {
            // for any simple element with attributes convert the element into e.g. "key": {"$": "value", "@attr": "..."
            if (! element.hasAttr() && ! element.hasChildren())
            {
                // E.g. <n>#42</n> writes the number 42, and <s>abc</s> writes the string abc.
                writeEnrichedText(text);
            }
            else
            {
                // use JSON content key value instead of the element name
                writeAttribute(JSON_CONTENT_KEY, text);
            }
        }
        m_streamWriter.writeEndElement();
    }

    public void writeProcessingInstruction(String a_piTarget, String a_piData) throws XMLStreamException
    {
        m_streamWriter.writeProcessingInstruction(a_piTarget, a_piData);
    }

    public void close() throws XMLStreamException
    {
        m_streamWriter.close();
    }

    /**
     * Trace: #true writes boolean true; #-7 writes the number -7; #1.5e3 fails the integer pattern
     * and writes 1500.0 as a double; #abc matches nothing and writes abc without the marker; a
     * lone # writes nothing at all.
     */
    private void writeEnrichedText(String text) throws XMLStreamException
    {
        if (text.startsWith("#"))
        {
            Matcher m = PRIMITIVE_BOOLEAN.matcher(text.toLowerCase());
            if (m.matches())
            {
                m_streamWriter.writeBoolean(Boolean.valueOf(m.group(1)));
                return;
            }
            try
            {
                m = PRIMITIVE_INTEGER.matcher(text);
                if (m.matches())
                {
                    // A digit run too long for a long also throws here, so it is written as text
                    // with its # and never tried as a double.
                    m_streamWriter.writeNumber(Long.parseLong(m.group(1)));
                    return;
                }
                m = PRIMITIVE_FLOAT.matcher(text);
                if (m.matches())
                {
                    m_streamWriter.writeNumber(Double.parseDouble(m.group(1)));
                    return;
                }
            }
            catch (NumberFormatException nfe)
            {
                // the patterns also match text that is no valid number; write it unchanged
                m_streamWriter.writeCharacters(text);
                return;
            }
            if (text.length() > 1)
            {
                m_streamWriter.writeCharacters(text.substring(1));
            }
        }
        else
        {
            m_streamWriter.writeCharacters(text);
        }
    }

    /**
     * Per-element state held on the writer's stack; all flags start false and the text starts
     * empty.
     */
    static class EventScope
    {
        private final String m_name;
        private boolean m_hasAttr;
        private boolean m_nillable;
        private boolean m_children;

        private final StringBuilder m_text;

        public EventScope(String a_localName)
        {
            m_children = false;
            m_text = new StringBuilder();

            m_name = a_localName;
        }

        public void setAttr(boolean a_hasAttr)
        {
            m_hasAttr = a_hasAttr;
        }

        public boolean hasAttr()
        {
            return m_hasAttr;
        }

        public void setNillable(boolean a_nillable)
        {
            m_nillable = a_nillable;
        }

        public boolean isNillable()
        {
            return m_nillable;
        }

        public void setChildren(boolean a_children)
        {
            m_children = a_children;
        }

        public boolean hasChildren()
        {
            return m_children;
        }

        public void append(String a_text)
        {
            m_text.append(a_text);
        }

        public String getText()
        {
            return m_text.toString();
        }

        @Override
        public String toString()
        {
            return "{" + m_name + ", hasAttr=" + m_hasAttr +
                   ", nillable=" + m_nillable +
                   ", children=" + m_children +
                   "}";
        }
    }
}
