/*
 * Checks the manager side of the business object layer. Method metadata is built over three
 * adapter kinds (SQL query, DLL call and query by DLL), and invokeWithStrings must reject a wrong
 * instance or wrong arguments with exact messages. The tests also check that initialize reports a
 * connection it cannot open, and that nested query layouts produce matching href references and
 * constructor elements. Finally, XMLIterator must pull rows one batch at a time from a
 * BaanSQLQuery subclass that serves fixed lists. BY_NUMBER and LINE are static and shared by every
 * method built here, and Lines is the manager class each adapter is bound to.
 */
package com.garrarix.b3.boi1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.dt.ProgrammingModel;
import com.garrarix.b3impl.boi1.metadata.MetadataFactory;

import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BusinessObjectManagerTest {

    private static final MetadataFactory F = MetadataFactory.getInstance();

    /**
     * Manager built through the no-argument constructor; every adapter here is bound to this
     * class, so the instance check at 77 names it in its message.
     */
    public static class Lines extends BusinessObjectManager {
        public Lines() throws BoiException {
            super();
        }
    }

    /**
     * Manager built through the name and description constructor, so initialize is tried through
     * both constructors.
     */
    public static class Named extends BusinessObjectManager {
        public Named() throws BoiException {
            super("Named", "made with a name and a description");
        }
    }

    /**
     * One "in" parameter of primal type i4: its single entry gives the "length 1" in the count
     * message, and its i4 type is what rejects "one".
     */
    private static final IParameterMetadata[] BY_NUMBER = {
        F.createParameterMetadata(IParameterMetadata.SCOPE_IN, "number", F.createPrimalObjectMetadata("tcorno", "i4", null), null)};
    /**
     * Output parameter typed by Line's class name, so the built methods declare Line results.
     */
    private static final IParameterMetadata LINE = F.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return",
        BusinessObjectTest.Line.class.getName(), null);

    /**
     * The cast to IManagerMethodMetadata depends on the factory choosing the metadata kind from
     * the adapter it is given.
     */
    private static IManagerMethodMetadata method(IMethodImplementationAdapter adapter) {
        return (IManagerMethodMetadata) F.createMethodMetadata("find", BY_NUMBER, LINE, adapter, null);
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that is not refused
     * ends the test with the expected message as its text.
     */
    private static void refused(IMethodMetadata method, Object instance, Object[] parameters, String message) throws Exception {
        try {
            method.invokeWithStrings(instance, parameters);
            fail(message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void managerMethodsCheckTheirParameters() throws Exception {
        // SQL query spec whose return type spec is Line; it backs the find method whose argument
        // checks follow.
        BusinessObjectManager.BaanSqlQuerySpec query = new BusinessObjectManager.BaanSqlQuerySpec("select 1", "find", null,
            new BusinessObjectManager.BaanSqlQueryReturnTypeSpec(BusinessObjectTest.Line.class));
        IManagerMethodMetadata find = method(BusinessObjectManager.createBsqMethodAdapter(
            BusinessObjectManager.BSQ_MNR_BUSINESSOBJECT, query, Lines.class, BY_NUMBER, LINE, 1));
        // The programming model follows the adapter kind: the SQL query adapter gives BAAN_SQL,
        // the DLL call adapter BAAN_DLL and the query-by-DLL adapter QUERY_BY_DLL.
        assertEquals(ProgrammingModel.BAAN_SQL, find.getProgrammingModel());
        BusinessObjectManager.BaanDllCallSpec dll = new BusinessObjectManager.BaanDllCallSpec("dll", "f", "void", null,
            BusinessObjectTest.Line.class);
        assertEquals(ProgrammingModel.BAAN_DLL, method(BusinessObjectManager.createBdcMethodAdapter(
            BusinessObjectManager.BDC_MNR_BUSINESSOBJECT, dll, Lines.class, BY_NUMBER, LINE, 1, 0)).getProgrammingModel());
        BusinessObjectManager.QueryByDllSpec qbd = new BusinessObjectManager.QueryByDllSpec("q", "dll", "f", null, null,
            BusinessObjectTest.Line.class);
        assertEquals(ProgrammingModel.QUERY_BY_DLL, method(BusinessObjectManager.createQbdMethodAdapter(
            BusinessObjectManager.QBD_MNR_ITERATOR, qbd, Lines.class, BY_NUMBER, LINE, 1, 0)).getProgrammingModel());

        Lines lines = new Lines();
        // Each call breaks one rule only, so each message isolates one check: here only the
        // instance is wrong, a String instead of Lines.
        refused(find, "x", new Object[] {"1"}, "p_instance must be of type '" + Lines.class.getName() + "'");
        refused(find, lines, new Object[0], "p_parameters must be non-null with length 1");
        refused(find, lines, new Object[] {Integer.valueOf(1)},
            "p_parameters[0] must be of type 'java.lang.String' instead of 'java.lang.Integer'");
        // "one" passes the Java type check because it is a String, and fails only when read as an
        // i4 value.
        refused(find, lines, new Object[] {"one"}, "'one' is not a value of primal type 'i4'");
    }

    @Test
    public void initializeReportsAConnectionItCannotOpen() throws Exception {
        // The connection name "NOPE" cannot be opened, and both managers must report that as a
        // BoiException with the same fixed message.
        for (BusinessObjectManager manager : new BusinessObjectManager[] {new Lines(), new Named()}) {
            try {
                manager.initialize("NOPE");
                fail("no connection, no error");
            } catch (BoiException e) {
                assertEquals("Failed to open JCA connection", e.getMessage());
            }
        }
    }

    private static BusinessObjectManager.BaanSqlQueryLayoutSpec layout(String type, String id, BusinessObjectManager.BaanSqlQueryLayoutSpec sub) {
        BusinessObjectManager.BaanSqlQueryLayoutSpec layout = new BusinessObjectManager.BaanSqlQueryLayoutSpec(type, false);
        layout.setSubLayouts(new BusinessObjectManager.BaanSqlQuerySubLayoutSpec[] {new BusinessObjectManager.BaanSqlQuerySubLayoutSpec(sub,
            false, new BusinessObjectManager.BaanSqlQuerySpec("select " + id, id, null, null), true, true)});
        return layout;
    }

    @Test
    public void eachLayoutReferenceHasItsConstructor() throws Exception {
        // Three levels, Order, then Line, then Text, joined by two sub-layouts, so two
        // constructors are expected, the outer one ("lines") listed before the inner one
        // ("texts").
        BusinessObjectManager.BaanSqlQuerySpec query = new BusinessObjectManager.BaanSqlQuerySpec("select orders", "orders",
            layout("Order", "lines", layout("Line", "texts", new BusinessObjectManager.BaanSqlQueryLayoutSpec("Text", false))), null);
        assertEquals("#texts", ((Element) query.getLayoutXML().getElementsByTagName("Text").item(0)).getAttribute("href"));
        NodeList constructors = query.getConstructorXML().getElementsByTagName("constructor");
        assertEquals(2, constructors.getLength());
        assertEquals("lines", ((Element) constructors.item(0)).getAttribute("id"));
        assertEquals("texts", ((Element) constructors.item(1)).getAttribute("id"));
    }

    /** Gives its rows in batches, one batch a fetch. */
    private static class Batches extends BaanSQLQuery {
        /**
         * One array entry per fetch, in the order the fetches happen.
         */
        private final Vector<Element>[] m_batches;
        /**
         * Counts executeSingleFetch calls; getDataset reads entry m_fetches - 1, so it may only be
         * called after at least one fetch.
         */
        private int m_fetches;

        Batches(Vector<Element>... batches) {
            m_batches = batches;
        }

        @Override
        public boolean executeSingleFetch() {
            // The return value means another fetch may follow: with two batches, the first call
            // makes the count 1 (1 < 2, true) and the second makes it 2 (2 < 2, false), so the
            // last batch arrives together with false.
            return ++m_fetches < m_batches.length;
        }

        @Override
        public Vector<Element> getDataset() {
            return m_batches[m_fetches - 1];
        }
    }

    @Test
    public void iteratorFetchesTheNextBatchWhenOneIsUsedUp() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element a = doc.createElement("a"), b = doc.createElement("b"), c = doc.createElement("c");
        Batches query = new Batches(new Vector<Element>(Arrays.asList(a, b)), new Vector<Element>(Arrays.asList(c)));
        // Building the iterator fetches the first batch at once, which is why the count is already
        // 1 before any row is read.
        Iterator rows = new XMLIterator(query, BusinessObjectTest.Line.class);
        assertEquals(1, query.m_fetches);
        assertSame(a, rows.nextElement().getInternalXMLContent());
        assertSame(b, rows.nextElement().getInternalXMLContent());
        // Still one fetch after both rows of the first batch: the next fetch happens only when a
        // row past the batch is asked for.
        assertEquals(1, query.m_fetches);
        assertSame(c, rows.nextElement().getInternalXMLContent());
        // The third row is what triggers the second fetch.
        assertEquals(2, query.m_fetches);
        try {
            rows.nextElement();
            fail();
        } catch (BoiException e) {
            assertEquals("No more data to fetch", e.getMessage());
        }
        // The second fetch returned false, so the iterator throws without calling
        // executeSingleFetch again, and the count stays 2.
        assertEquals(2, query.m_fetches);
    }
}
