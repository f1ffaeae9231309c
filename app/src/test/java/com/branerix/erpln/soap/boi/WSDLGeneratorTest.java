/*
 * Builds the metadata of a small manager, Orders, by hand and checks the WSDL that WSDLGenerator
 * makes from it. It runs once with required elements and once with all-optional ones. The WSDL is
 * parsed with WSDL4J, and its first schema is compiled to prove it is valid. XPath then checks the
 * Order type's first and third elements, the single Line type, the list response's element and the
 * two binding operations.
 */
package com.branerix.erpln.soap.boi;

import static org.junit.Assert.assertEquals;

import com.garrarix.b3.boi1.BoiException;
import com.garrarix.b3.boi1.BusinessObjectManager;
import com.garrarix.b3.boi1.BusinessObjectTest;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;

import java.io.StringReader;

import javax.wsdl.Definition;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WSDLGeneratorTest {

    /** A manager of orders: find(number) gives one order, list() all of them. */
    public static class Orders extends BusinessObjectManager {
        /**
         * Only calls the parent constructor, which may throw BoiException.
         */
        public Orders() throws BoiException {
            super();
        }

        /**
         * Describes the manager: find takes a number and returns one BusinessObjectTest.Order, and
         * list takes nothing and returns an iterator of them.
         */
        public static IManagerMetadata retrieveMetadata() {
            IMetadataFactory f = getMetadataFactory();
            String order = BusinessObjectTest.Order.class.getName();
            // The single input, number, is a primitive given the type name tcorno and kind i4.
            IParameterMetadata[] byNumber = {f.createParameterMetadata(IParameterMetadata.SCOPE_IN, "number",
                f.createPrimalObjectMetadata("tcorno", "i4", null), null)};
            IParameterMetadata one = f.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return", order, null);
            // list's return wraps Order in iterator metadata; the schema is expected to show it as
            // an OrderList element.
            IParameterMetadata all = f.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return",
                f.createIteratorMetadata(order, null), null);
            // Both methods share one query spec returning Order rows; the query is never run by
            // this test.
            BaanSqlQuerySpec spec = new BaanSqlQuerySpec("select 1", "q", null,
                new BaanSqlQueryReturnTypeSpec(BusinessObjectTest.Order.class));
            // The last argument of each adapter equals its parameter count: 1 for find, 0 for
            // list.
            IMethodMetadata[] methods = {
                f.createMethodMetadata("find", byNumber, one,
                    createBsqMethodAdapter(BSQ_MNR_BUSINESSOBJECT, spec, Orders.class, byNumber, one, 1), new String[] {"One & only"}),
                f.createMethodMetadata("list", new IParameterMetadata[0], all,
                    createBsqMethodAdapter(BSQ_MNR_ITERATOR, spec, Orders.class, new IParameterMetadata[0], all, 0), null)};
            // Order is also given as the manager's object class.
            return f.createManagerMetadata(Orders.class.getName(), methods, new String[] {order}, null);
        }
    }

    @Test
    public void managerMetadataBecomesAWsdl() throws Exception {
        // generateWSDL's last argument decides whether elements become optional.
        for (boolean allOptional : new boolean[] {false, true}) {
            String wsdl = new WSDLGenerator().generateWSDL("Orders", Orders.class.getName(), allOptional);
            Definition definition = WSDLFactory.newInstance().newWSDLReader().readWSDL(null, new InputSource(new StringReader(wsdl)));
            assertEquals("http://www.branerix.com/boi_interface/Orders", definition.getTargetNamespace());
            Element schema = ((Schema) definition.getTypes().getExtensibilityElements().get(0)).getElement();
            // newSchema throws if the generated schema is not valid XML Schema.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new DOMSource(schema));

            XPath xpath = XPathFactory.newInstance().newXPath();
            // Children of the group inside the Order complexType: index 1 is number, index 3 is
            // lines.
            String order = "*[local-name()='complexType'][@name='Order']/*/*";
            // minOccurs is 1 when elements are required and 0 when all are optional; maxOccurs
            // stays 1, and i4 shows as xsd:int.
            assertEquals("number xsd:int " + (allOptional ? 0 : 1) + " 1", xpath.evaluate("concat(" + order + "[1]/@name,' '," + order
                + "[1]/@type,' '," + order + "[1]/@minOccurs,' '," + order + "[1]/@maxOccurs)", schema));
            // lines is an unbounded list of tns:Line.
            assertEquals("lines tns:Line unbounded", xpath.evaluate("concat(" + order + "[3]/@name,' '," + order
                + "[3]/@type,' '," + order + "[3]/@maxOccurs)", schema));
            // Line must be defined once, not repeated.
            assertEquals("1", xpath.evaluate("count(*[local-name()='complexType'][@name='Line'])", schema));
            assertEquals("OrderList tns:OrderList", xpath.evaluate("concat(*[@name='listResponse']//*[local-name()='element']/@name,' ',"
                + "*[@name='listResponse']//*[local-name()='element']/@type)", schema));
            // One binding operation for each of find and list.
            assertEquals(2, definition.getBinding(new javax.xml.namespace.QName(definition.getTargetNamespace(), "OrdersBinding"))
                .getBindingOperations().size());
        }
    }
}
