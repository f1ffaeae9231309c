/*
 * Exercises BaanDLLCall, QueryByDLLCall and BaanSQLQuery on the connection from the
 * ErpStandInConnection rule. Before execute, the call helper fills a call in this order: attach
 * the connection, then set the DLL, function, return type and parameters. The return value is read
 * from the call, and out values from the Parameter objects. Failures surface as
 * BaanDLLCallException, or as an Exception for the query, with the backend's text at the end of
 * the message.
 */
package com.branerix.erpln.jca.dllclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.ErpStandInConnection;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.branerix.erpln.util.XmlUtil;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * DLL calls, query by DLL and BaanSQL queries against the ERP stand-in, whose functions answer
 * from their in parameters: a number return sums them, a string joins them, objects are their
 * elements, and each out parameter gets the first in parameter's value.
 */
public class BaanDLLCallTest {
    @Rule
    public ErpStandInConnection connection = new ErpStandInConnection();

    /**
     * Builds a parameter with a scope and type. changeValue parses the text according to that
     * type, so it is skipped for out parameters that start without a value.
     */
    private static Parameter parameter(String name, String scope, String type, String value) {
        Parameter parameter = new Parameter(name, scope);
        parameter.setType(type);
        if (value != null) {
            parameter.changeValue(value);
        }
        return parameter;
    }

    /**
     * Returns the call it was given, so a subclass such as QueryByDLLCall can be filled and cast
     * back; the function is always f.
     */
    private BaanDLLCall call(BaanDLLCall call, String returnType, Parameter... parameters) throws Exception {
        call.attachConnection(connection.get());
        call.setDLL("otccomdll");
        call.setFunction("f");
        call.setReturnType(returnType);
        call.setParameters(parameters);
        return call;
    }

    @Test
    public void callsWithInAndOutParameters() throws Exception {
        Parameter count = parameter("count", "out", "i8", null);
        // Traced: a=2 and b=40 give a return of 42, and the out parameter count receives a's
        // value, 2.
        BaanDLLCall call = call(new BaanDLLCall(), "i8", parameter("a", "in", "i8", "2"), parameter("b", "in", "i8", "40"), count);
        call.execute();
        assertEquals(42, call.getReturnIntValue());
        assertEquals("2", count.toString());

        Parameter copy = parameter("copy", "out", "string", null);
        // This constructor already attaches the connection, and the helper attaches it once more.
        // The inout parameter counts as in, so its value is both the string return and the value
        // copied into copy.
        call = call(new BaanDLLCall(connection.get(), null), "string", parameter("name", "inout", "string", "Smith"), copy);
        call.execute();
        assertEquals("Smith", call.getReturnStringValue());
        assertEquals("Smith", copy.toString());
        assertFalse(call.hasErrors());

        Parameter response = parameter("HttpResponse", "out", "xmlstring", null);
        // With the xmlstring type, the in value travels as XML, and the out parameter gets it back
        // as a node.
        call = call(new BaanDLLCall(), "void", parameter("HttpRequest", "in", "xmlstring", "<HttpRequest><uri>/x</uri></HttpRequest>"), response);
        call.execute();
        Element answer = (Element) response.getXMLValue();
        assertEquals("<HttpRequest><uri>/x</uri></HttpRequest>", response.getXMLValueAsString());
        // the out values belong to the response document, so a result can be built from them
        call.getResponseXMLDocument().createElement("f").appendChild(answer);
    }

    @Test
    public void failedCallThrowsWithTheBackendErrors() throws Exception {
        // Built with return type int and no parameters; the empty DLL name then makes the backend
        // reject the call.
        BaanDLLCall call = call(new BaanDLLCall(), "int");
        call.setDLL("");
        try {
            call.execute();
            fail();
        } catch (BaanDLLCallException e) {
            // endsWith leaves room for any text the exception puts before the backend's message.
            assertTrue(e.getMessage(), e.getMessage().endsWith("DLL call without dll or function"));
            assertTrue(call.hasErrors());
        }
        // After detaching, execute fails before reaching the backend, with a fixed message.
        call.detachConnection();
        try {
            call.execute();
            fail();
        } catch (BaanDLLCallException e) {
            assertEquals("No connection attached", e.getMessage());
        }
    }

    @Test
    public void queryByDllReturnsObjects() throws Exception {
        // Both parameters share the name Order and are marked as business elements, so each
        // carries a whole Order object. The query returns one element per object, in order.
        Parameter first = new Parameter("Order", "in");
        first.setIsBusinessElement();
        first.setValue(XmlUtil.convertStringToNode("<Order><id>1</id></Order>"));
        Parameter second = new Parameter("Order", "in");
        second.setIsBusinessElement();
        second.setValue(XmlUtil.convertStringToNode("<Order><id>2</id></Order>"));
        // Return type Order names the object type; the cast is needed because the helper returns
        // BaanDLLCall.
        Vector<Element> orders = ((QueryByDLLCall) call(new QueryByDLLCall(), "Order", first, second)).executeQueryByDLL();
        assertEquals(2, orders.size());
        assertEquals("2", orders.get(1).getTextContent());
    }

    @Test
    public void sqlQueryFetchesRows() throws Exception {
        BaanSQLQuery query = new BaanSQLQuery();
        // The id q1 names the query in error messages, as q2 shows below, and :bpid is bound from
        // the parameters element.
        query.setQuery("q1", "select tccom100.bpid from tccom100 where tccom100.bpid = :bpid");
        // Each child of parameters binds the placeholder of its own name, with dt giving its data
        // type.
        query.setAdditionalInfo((Element) XmlUtil.convertStringToNode("<parameters><bpid dt='string'>C1</bpid></parameters>"), null, null);
        query.attachConnection(connection.get());
        query.execute();
        assertEquals(1, query.getDataset().size());
        assertEquals("C1", query.getDataset().get(0).getTextContent());
        // All rows came back with execute, so a further single fetch finds nothing and returns
        // false.
        assertFalse(query.executeSingleFetch());

        query = new BaanSQLQuery();
        // Only select statements are accepted; a delete is refused, with the query's id in the
        // message.
        query.setQuery("q2", "delete from tccom100");
        query.attachConnection(connection.get());
        try {
            query.execute();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Query q2 has no select statement"));
        }
    }
}
