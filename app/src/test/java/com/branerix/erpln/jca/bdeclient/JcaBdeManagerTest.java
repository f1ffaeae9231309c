/*
 * Drives JcaBdeManager over the connection from the ErpStandInConnection rule, which setUp wraps
 * in a new manager. Orders are first made with the Create method and then read with List and Show.
 * Each call's information area is read back through hasInformation and getInformation, which
 * reflect the latest call only. The tests cover batched list iteration with selection and filter,
 * backend errors as JcaBdeResultException, processing scope with control attributes, and a raw
 * doBdeCall.
 */
package com.branerix.erpln.jca.bdeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.ErpStandInConnection;
import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The BDE client's jobs against the ERP stand-in, which keeps the objects created per BDE.
 */
public class JcaBdeManagerTest {
    @Rule
    public ErpStandInConnection connection = new ErpStandInConnection();

    private JcaBdeManager manager;

    @Before
    public void setUp() throws Exception {
        manager = new JcaBdeManager(connection.get());
    }

    private static Element xml(String text) throws Exception {
        return (Element) XmlUtil.convertStringToNode(text);
    }

    /**
     * Creates an Order through the Create method; amount is always 9, which Show echoes back in
     * showsAndReportsInformation.
     */
    private void createOrder(int id, String customer) throws Exception {
        manager.executeMethod(xml("<Order><id>" + id + "</id><customer>" + customer + "</customer><amount>9</amount></Order>"), "Create");
    }

    @Test
    public void listsWithFilterAndSelectionInBatches() throws Exception {
        // Three of the five orders belong to C1 and one each to C2 and C3, so the not-equal filter
        // on C2 leaves ids 1, 3, 4 and 5.
        String[] customers = { "C1", "C2", "C1", "C3", "C1" };
        for (int i = 0; i < customers.length; i++) {
            createOrder(i + 1, customers[i]);
        }
        BdeSelection selection = manager.createBdeSelection();
        selection.addSelection("Order.id");
        selection.addSelection("Order.customer");
        BdeFilter filter = manager.createBdeFilter();
        filter.setExpression(filter.createComparisonNotEqual("Order.customer", "C2"));
        // With a fetch size of 3, the four matching orders arrive as a batch of 3 and then a batch
        // of 1. The second batch is fetched when the iterator runs past the first.
        manager.setIteratorFetchSize(3);

        BdeElementIterator orders = manager.executeList("Order", "List", selection, filter);
        List<String> ids = new ArrayList<String>();
        while (orders.hasNext()) {
            Element order = orders.nextElement();
            // The selection names two attributes, so each returned Order carries exactly two
            // children, with id first.
            assertEquals(2, order.getChildNodes().getLength());
            ids.add(order.getFirstChild().getTextContent());
        }
        assertEquals("[1, 3, 4, 5]", ids.toString());
        // the second batch held the one object left
        assertEquals("List of Order: 1 object(s)", manager.getInformation().nextElement().getMessageText());

        // The trailing 2 caps this list at two objects, so the iterator ends after two elements
        // even though four orders match.
        orders = manager.executeList("Order", "List", selection, filter, 2);
        orders.nextElement();
        orders.nextElement();
        assertFalse(orders.hasNext());
    }

    @Test
    public void showsAndReportsInformation() throws Exception {
        createOrder(7, "C7");
        // The cast picks the BdeSelection overload for the null selection; with no selection or
        // filter, Show returns the whole object as created.
        Element order = manager.executeShow(xml("<Order><id>7</id></Order>"), "Show", (BdeSelection) null, null);
        assertEquals("<Order><id>7</id><customer>C7</customer><amount>9</amount></Order>", XmlUtil.toString(order, false));
        assertTrue(manager.hasInformation());
        BdeMessage message = manager.getInformation().nextElement();
        assertEquals("Information", message.getMessageType());
        assertEquals("Show of Order: 1 object(s)", message.getMessageText());
    }

    @Test
    public void backendErrorIsAResultException() throws Exception {
        try {
            // Showing an id that was never created makes the backend reply with an error Result.
            // The manager throws it as a JcaBdeResultException whose reference names the BDE and
            // method, and it keeps no information from the failed call.
            manager.executeMethod(xml("<Order><id>9</id></Order>"), "Show");
            fail();
        } catch (JcaBdeResultException e) {
            assertEquals("Order 9 not found", e.getMessage());
            assertEquals("BDE: Order.Show", e.getBdeMessage().getMessageReference().getMessageReferenceInfo());
            assertFalse(manager.hasInformation());
        }
    }

    @Test
    public void methodCarriesProcessingScopeAndControlData() throws Exception {
        // Scope 2 is echoed as processingScope in the response's control area, while scope 4 is
        // refused below with a BdeException.
        manager.setProcessingScope(2);
        // The metadata lists attribute names separated by semicolons, then a colon and the method
        // name. Index 0 is company, so the value 570 goes out as a company element; sessionID gets
        // no value and does not appear in the response.
        manager.setSpecificControlAttributeMetaData("company;sessionID:Check");
        manager.setSpecificControlAttribute(0, "570");
        // The extra flag element is placed in the control area after the named attributes, as the
        // expected response shows.
        Element response = manager.executeMethod("Order", "Check", null, null, xml("<flag>on</flag>"));
        assertEquals("<CheckResponse><ControlArea><processingScope>2</processingScope><company>570</company>"
                + "<flag>on</flag></ControlArea><InformationArea><Message><messageType>Information</messageType>"
                + "<messageText>Check of Order: 0 object(s)</messageText></Message></InformationArea></CheckResponse>",
                XmlUtil.toString(response, false));
        try {
            manager.setProcessingScope(4);
            fail();
        } catch (BdeException expected) {
        }

        // doBdeCall takes a full request document built by the caller and returns the response
        // root, named after the method.
        Element reply = manager.doBdeCall("Order", "Create", xml("<CreateRequest><DataArea><Order><id>1</id></Order></DataArea></CreateRequest>"));
        assertEquals("CreateResponse", reply.getNodeName());
    }
}
