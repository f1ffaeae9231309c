/*
 * Checks how a BDE Result element becomes a JcaBdeResultException and its BdeMessage, and how
 * BdeFilter serializes a comparison. Each test parses literal XML through the xml helper. It then
 * either reads back the message text, type, reference and details, or compares the filter's root
 * element as a string.
 */
package com.branerix.erpln.jca.bdeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.util.XmlUtil;

import org.junit.Test;
import org.w3c.dom.Element;

public class BdeMessageTest {

    /**
     * Parses the literal into a DOM node and casts it to Element, since every literal here has a
     * single root element.
     */
    private static Element xml(String text) throws Exception {
        return (Element) XmlUtil.convertStringToNode(text);
    }

    @Test
    public void errorResultGivesMessageReferenceAndDetails() throws Exception {
        // A messageSource element sits between the two MessageDetails. The details iterator below
        // must therefore pick out only the MessageDetails children, and keep them in document
        // order.
        JcaBdeResultException e = new JcaBdeResultException(xml("<Result><messageType>Error</messageType>"
                + "<messageText>Order 7 not found</messageText>"
                + "<MessageReference><messageReferenceType>Order</messageReferenceType><messageReferenceInfo>7</messageReferenceInfo></MessageReference>"
                + "<MessageDetails><messageType>Warning</messageType><messageText>first</messageText></MessageDetails>"
                + "<messageSource>x</messageSource>"
                + "<MessageDetails><messageType>Information</messageType><messageText>second</messageText></MessageDetails></Result>"));
        assertEquals("Order 7 not found", e.getMessage());
        BdeMessage message = e.getBdeMessage();
        assertEquals("Error", message.getMessageType());
        // The reference info is built from the type, a colon and a space, then the info, so Order
        // and 7 give "Order: 7".
        assertEquals("Order: 7", message.getMessageReference().getMessageReferenceInfo());
        BdeMessageIterator details = message.getMessageDetails().getMessages();
        assertEquals("first", details.nextElement().getMessageText());
        assertEquals("second", details.nextElement().getMessageText());
        assertFalse(details.hasMoreElements());
    }

    @Test
    public void resultWithoutTextFallsBack() throws Exception {
        // An empty Result has no messageText, so getMessage falls back to a fixed text. Asking for
        // the absent messageType throws a BdeException that names the element.
        JcaBdeResultException e = new JcaBdeResultException(xml("<Result/>"));
        assertEquals("JcaBdeResultException: No messageText present", e.getMessage());
        assertFalse(e.getBdeMessage().hasMessageDetails());
        assertFalse(e.getBdeMessage().hasMessageReference());
        try {
            e.getBdeMessage().getMessageType();
            fail();
        } catch (BdeException expected) {
            assertTrue(expected.getMessage().contains("messageType"));
        }
    }

    @Test
    public void filterHoldsOneComparison() throws Exception {
        BdeFilter filter = new BdeFilter();
        // setExpression replaces the filter's expression rather than adding to it, so after two
        // calls the Filter holds only the second comparison. A null value is written as an
        // emptyValue element.
        filter.setExpression(filter.createComparisonNotEqual("Order.customer", "C1"));
        filter.setExpression(filter.createComparisonNotEqual("Order.note", null));
        assertEquals("<Filter><ComparisonExpression><comparisonOperator>ne</comparisonOperator>"
                + "<attributeName>Order.note</attributeName><emptyValue/></ComparisonExpression></Filter>",
                XmlUtil.toString(filter.getRoot(), false));
    }
}
