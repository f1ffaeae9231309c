/*
 * Runs the sample ItemManager's methods the way a metadata-driven caller would, over a connection
 * supplied by the ErpStandInConnection rule. call loads the manager class reflectively, gets its
 * metadata from the static retrieveMetadata method and picks the method with the given name. It
 * then attaches the connection, invokes the method with one string-form argument and detaches. The
 * result, either an Iterator of business objects or a single one, is rendered as XML prefixed by
 * the method's programming model, so each assertion checks both the dispatch kind and the data
 * returned.
 */
package com.garrarix.b3.boi1;

import static org.junit.Assert.assertEquals;

import com.branerix.erpln.jca.ErpStandInConnection;
import com.branerix.erpln.soap.XMLUtil;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The sample BOI manager's methods, found and run through their metadata as the SOAP provider does,
 * over a connection to the ERP stand-in: BaanSQL query, DLL call and query by DLL.
 */
public class BoiManagerJobTest {
    @Rule
    public ErpStandInConnection connection = new ErpStandInConnection();

    /**
     * One DOM document is the owner of every element this test creates or reads back.
     */
    private final Document m_doc;

    public BoiManagerJobTest() throws Exception {
        m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private String call(String method, Object parameter) throws Exception {
        Class<?> cls = Class.forName("sample.boi.ItemManager");
        IManagerMethodMetadata found = null;
        // Every method is scanned, so the last one with the given name is the one used.
        for (IManagerMethodMetadata m : ((IManagerMetadata) cls.getMethod("retrieveMetadata").invoke(null)).getMethods2()) {
            found = m.getName().equals(method) ? m : found;
        }
        BusinessObjectManager manager = (BusinessObjectManager) cls.getConstructor().newInstance();
        manager.attachConnection(connection.get());
        // The parameter is wrapped in a one-element array, as invokeWithStrings takes an argument
        // list.
        Object result = found.invokeWithStrings(manager, new Object[] {parameter});
        manager.detachConnection();
        StringBuilder xml = new StringBuilder(found.getProgrammingModel() + ":");
        // A multi-row result is an Iterator walked with hasMoreElements and nextElement, and each
        // item's XML is appended in turn.
        if (result instanceof Iterator) {
            for (Iterator items = (Iterator) result; items.hasMoreElements();) {
                xml.append(XMLUtil.XmlToString(items.nextElement().getXMLContent(m_doc)));
            }
        } else {
            xml.append(XMLUtil.XmlToString(((BusinessObject) result).getXMLContent(m_doc)));
        }
        // Removes any "<?xml ...?>" declaration and every newline with the whitespace around it,
        // so "<Item>\n  <code>A1</code>\n</Item>" becomes "<Item><code>A1</code></Item>".
        return xml.toString().replaceAll("<\\?xml[^>]*>|\\s*\\n\\s*", "");
    }

    @Test
    public void managerMethodsRunOnTheErp() throws Exception {
        assertEquals("BAAN_SQL:<Item><code>A1</code></Item>", call("findItem", "A1"));
        assertEquals("BAAN_SQL:<Item><group>G7</group></Item>", call("listItems", "G7"));
        assertEquals("BAAN_DLL:<Item><code>R2</code><description>R2</description></Item>", call("readItem", "R2"));

        // Builds the example object for query by DLL from an element holding a code and a group.
        // Both values come back in the result.
        BusinessObject example = (BusinessObject) Class.forName("sample.boi.Item").newInstance();
        Element xml = m_doc.createElement("example");
        xml.appendChild(m_doc.createElement("code")).setTextContent("X9");
        xml.appendChild(m_doc.createElement("group")).setTextContent("G1");
        example.setXMLContent(xml, false);
        assertEquals("QUERY_BY_DLL:<Item><code>X9</code><group>G1</group></Item>", call("queryItems", example));
    }
}
