/*
 * Checks that Parameter.changeValue parses text according to the declared type, and that writeTo
 * appends a parameter element to a request. The type is set before changeValue because the parse
 * depends on it. Numbers are trimmed, strings are kept as given, and xmlstring becomes a node.
 */
package com.branerix.erpln.jca.dllclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.util.XmlUtil;

import org.junit.Test;
import org.w3c.dom.Element;

public class ParameterTest {

    private static Parameter parameter(String scope, String type, String value) {
        Parameter parameter = new Parameter("p", scope);
        parameter.setType(type);
        parameter.changeValue(value);
        return parameter;
    }

    @Test
    public void changeValueFollowsTheType() {
        // A blank i8 value becomes 0, while non-numeric text throws NumberFormatException.
        assertEquals("0", parameter("in", "i8", " ").toString());
        assertEquals("42", parameter("in", "int", " 42 ").toString());
        assertEquals("2.5", parameter("in", "r8", "2.5").toString());
        assertEquals(" a ", parameter("in", "string", " a ").toString());
        Parameter xml = parameter("in", "xmlstring", "<a><b>1</b></a>");
        assertTrue(xml.isNode());
        assertEquals("b", ((Element) xml.getXMLValue()).getFirstChild().getNodeName());
        try {
            parameter("in", "i8", "seven");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void requestCarriesValuesOfInParametersOnly() {
        // The request element is made the document's root before parameters are written into it.
        Element request = XmlUtil.newDocument().createElement("dllcall");
        request.getOwnerDocument().appendChild(request);
        Parameter object = new Parameter("Order", "inout");
        object.setIsBusinessElement();
        object.changeValue("<Order><id>7</id></Order>");
        Parameter text = new Parameter("name", "out");
        text.setStringLength(30);
        // The value of an out parameter is not written: its element keeps only name, scope, type
        // and the length set above. A business element is written with type element and its object
        // inside.
        text.setValue("ignored");
        object.writeTo(request);
        text.writeTo(request);
        assertEquals("<dllcall><parameter name=\"Order\" scope=\"inout\" type=\"element\"><Order><id>7</id></Order></parameter>"
                + "<parameter length=\"30\" name=\"name\" scope=\"out\" type=\"string\"/></dllcall>",
                XmlUtil.toString(request, false));
    }
}
