/*
 * Checks how a BusinessObject moves between XML named by member names (the web service form) and
 * XML named by internal tags (the ERP form). The mapping follows metadata from a static
 * retrieveMetadata on each class. Order and Line supply that metadata, with accessors that give a
 * tag name and hold no values, and Line also serves the manager tests as a return type.
 * setXMLContent checks member names and primal values unless its flag tells it to ignore the
 * metadata. The static primal helpers parse text by type name and write it back in a normalized
 * DCD form.
 */
package com.garrarix.b3.boi1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalMemberAccessor;
import com.garrarix.b3impl.boi1.metadata.MetadataFactory;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BusinessObjectTest {

    private static final IMetadataFactory F = MetadataFactory.getInstance();

    /** An order with a number, an amount and any number of lines. */
    public static class Order extends BusinessObject {
        /**
         * number is required (1..1) under internal tag orno, amount is optional (0..1) under amnt,
         * and lines is unbounded under line.
         */
        public static IBusinessObjectMetadata retrieveMetadata() {
            IMemberMetadata[] members = {
                F.createPrimalMemberMetadata("number", F.createPrimalObjectMetadata("tcorno", "i4", null), 1, 1, tag("orno"), null),
                F.createPrimalMemberMetadata("amount", F.createPrimalObjectMetadata("tcamnt", "r8", null), 0, 1, tag("amnt"), null),
                F.createMemberMetadata("lines", Line.class.getName(), 0, IMemberMetadata.INFINITE_CARDINALITY, tag("line"), null)};
            return F.createBusinessObjectMetadata(Order.class.getName(), "Order", new IMethodMetadata[0], members, null);
        }
    }

    public static class Line extends BusinessObject {
        /**
         * The one required string member keeps the same name, item, in both forms, so line content
         * is renamed only at the line level.
         */
        public static IBusinessObjectMetadata retrieveMetadata() {
            IMemberMetadata[] members = {
                F.createPrimalMemberMetadata("item", F.createPrimalObjectMetadata("tcitem", "string", null), 1, 1, tag("item"), null)};
            return F.createBusinessObjectMetadata(Line.class.getName(), "Line", new IMethodMetadata[0], members, null);
        }
    }

    /**
     * Only getInternalXMLTagName gives anything back: getValue returns null and setValue stores
     * nothing.
     */
    private static IPrimalMemberAccessor tag(final String name) {
        return new IPrimalMemberAccessor() {
            public Object getValue(Object o) { return null; }
            public void setValue(Object o, Object v) { }
            public String getInternalXMLTagName() { return name; }
        };
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the default namespace of the input at 224, which the mapping
        // must still match by member name.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Writes only element names and text, leaving out attributes and namespaces, so the expected
     * strings stay short.
     */
    private static String text(Element e) {
        StringBuilder b = new StringBuilder("<" + e.getNodeName() + ">");
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            b.append(n instanceof Element ? text((Element) n) : n.getNodeValue());
        return b.append("</" + e.getNodeName() + ">").toString();
    }

    @Test
    public void webServiceXmlMapsToErpXmlAndBack() throws Exception {
        // Trace: " 007 " is i4 and is written 7, " A " is a string and keeps its spaces, and
        // "1.50" is r8 and is written 1.5; each member is renamed to its tag and keeps its input
        // order.
        Order order = new Order();
        order.setXMLContent(parse("<o xmlns='urn:x'><number> 007 </number><lines><item> A </item></lines>"
            + "<amount>1.50</amount><lines><item>B</item></lines></o>"), false);
        assertEquals("<Order><orno>7</orno><line><item> A </item></line><amnt>1.5</amnt><line><item>B</item></line></Order>",
            text(order.getInternalXMLContent()));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The way back regroups members in metadata order (number, amount, then both lines),
        // whatever order the input had.
        assertEquals("<Order><number>7</number><amount>1.5</amount><lines><item> A </item></lines><lines><item>B</item></lines></Order>",
            text(order.getXMLContent(doc)));
    }

    @Test
    public void metadataIsEnforcedUnlessIgnored() throws Exception {
        Order order = new Order();
        try {
            // An unknown member is named together with the class's metadata name, Order.
            order.setXMLContent(parse("<o><number>7</number><note>x</note></o>"), false);
            fail("unknown member accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("'note' is no member of Order", e.getMessage());
        }
        try {
            // Member names are fine here, so only the i4 value check can refuse it.
            order.setXMLContent(parse("<o><number>seven</number></o>"), false);
            fail("bad value accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("'seven' is not a value of primal type 'i4'", e.getMessage());
        }
        // With true, both checks are skipped: "seven" is kept as text and the unknown note keeps
        // its own tag name.
        order.setXMLContent(parse("<o><number>seven</number><note>x</note></o>"), true);
        assertEquals("<Order><orno>seven</orno><note>x</note></Order>", text(order.getInternalXMLContent()));
    }

    /**
     * Round trip: type name to primal code, text to value, value back to DCD text, so one call
     * checks parsing and writing together.
     */
    private static String normalized(String text, String type) {
        int primal = BusinessObject.getPrimalType(type);
        return BusinessObject.primalValToDcdString(BusinessObject.dcdStringToPrimalVal(text, primal), primal);
    }

    private static void refused(String text, String type) {
        try {
            normalized(text, type);
            fail(type + " accepted " + text);
        } catch (IllegalArgumentException e) {
            assertEquals("'" + text + "' is not a value of primal type '" + type + "'", e.getMessage());
        }
    }

    @Test
    public void primalValuesAreCheckedAndWrittenInDcdForm() {
        // string values are kept verbatim, inner and outer spaces included.
        assertEquals(" a b ", normalized(" a b ", "string"));
        // Booleans are written as 1 or 0, and " 0" with a leading space is still accepted.
        assertEquals("1", normalized("true", "boolean"));
        assertEquals("0", normalized(" 0", "boolean"));
        assertEquals("-128", normalized("-128", "i1"));
        // ui4 takes the full unsigned 32-bit top value, 4294967295.
        assertEquals("4294967295", normalized("4294967295", "ui4"));
        // Reals lose exponent and trailing zeros: 1e3 becomes 1000, and 0.10 becomes 0.1.
        assertEquals("1000", normalized("1e3", "r8"));
        assertEquals("0.1", normalized("0.10", "r4"));
        // The leap day is accepted in 2024, while 2023-02-29 is refused at 283.
        assertEquals("2024-02-29", normalized("2024-02-29", "date"));
        // A time given with Z and no seconds is written back with seconds and without a zone.
        assertEquals("2024-02-29T10:05:00", normalized("2024-02-29T10:05Z", "dateTime"));
        // 128 is one past the top of i1, ui1 refuses negatives, r8 refuses NaN, 1e39 is out of r4
        // range, and an empty text is not an i4.
        refused("128", "i1");
        refused("-1", "ui1");
        refused("yes", "boolean");
        refused("NaN", "r8");
        refused("1e39", "r4");
        refused("2023-02-29", "date");
        refused("", "i4");
        try {
            // An unknown type name already fails in getPrimalType, before any value is parsed.
            BusinessObject.getPrimalType("decimal");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown primal type 'decimal'", e.getMessage());
        }
    }
}
