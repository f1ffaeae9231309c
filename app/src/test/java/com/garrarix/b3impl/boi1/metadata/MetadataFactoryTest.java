/*
 * Covers the metadata factory's argument checks and string forms. It checks primal member
 * cardinality and its toString with escaped comment lines, and it checks that createMethodMetadata
 * picks the metadata kind from its adapter's class. It also checks the parameter scope, and that a
 * parameter type name is resolved only when getType is called. refused runs a creation lambda and
 * requires an IllegalArgumentException with an exact message.
 */
package com.garrarix.b3impl.boi1.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrarix.b3.boi1.BusinessObject;
import com.garrarix.b3.boi1.metadata.IBusinessObjectMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalMemberAccessor;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;

import org.junit.Test;

public class MetadataFactoryTest {

    private static final MetadataFactory F = MetadataFactory.getInstance();
    private static final IPrimalObjectMetadata STRING = F.createPrimalObjectMetadata("tcitem", "string", null);

    /**
     * Accessor that gives only the internal tag "item", which getInternalXMLName returns at 336.
     */
    private static final IPrimalMemberAccessor ITEM = new IPrimalMemberAccessor() {
        public Object getValue(Object o) { return null; }
        public void setValue(Object o, Object v) { }
        public String getInternalXMLTagName() { return "item"; }
    };

    private static void refused(Runnable create, String message) {
        try {
            create.run();
            fail(message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void primalMemberCardinalityAndStringForm() {
        // Trace of toString: domain<type>[min..max] name, with n for infinite cardinality, then
        // "//" and the comment lines joined by an escaped \n. A real tab is written \t and a
        // backslash is doubled.
        IMemberMetadata member = F.createPrimalMemberMetadata("code", STRING, 0, IMemberMetadata.INFINITE_CARDINALITY, ITEM,
            new String[] {"Item\tcode", "a\\b"});
        assertEquals("tcitem<string>[0..n] code //Item\\tcode\\na\\\\b", member.toString());
        assertEquals("item", member.getInternalXMLName());
        // When min equals max the range prints as a single number, [1], and with no comments no
        // "//" part follows.
        assertEquals("tcitem<string>[1] code", F.createPrimalMemberMetadata("code", STRING, 1, 1, ITEM, null).toString());
        String message = "p_cardinalityMax must be greater than 0 and greater than or equal to p_cardinalityMin "
            + "or equal to INFINITE_CARDINALITY";
        // Max below min (2 against 1) and a max of 0 both fail the one cardinality check with the
        // same message.
        refused(() -> F.createPrimalMemberMetadata("code", STRING, 2, 1, ITEM, null), message);
        refused(() -> F.createPrimalMemberMetadata("code", STRING, 0, 0, ITEM, null), message);
        refused(() -> F.createPrimalObjectMetadata("", "string", null), "p_domain must be non-null and length > 0");
    }

    @Test
    public void methodKindFollowsItsAdapter() throws Exception {
        IParameterMetadata[] params = {F.createParameterMetadata(IParameterMetadata.SCOPE_IN, "code", STRING, null)};
        // A BoMethodAdapter around String.trim yields business object method metadata, and a null
        // return metadata prints as void. The instance is the call's target, so " a " with no
        // arguments gives "a".
        IMethodMetadata method = F.createMethodMetadata("trim", params, null,
            new BusinessObject.BoMethodAdapter(String.class.getMethod("trim")), null);
        assertTrue(method instanceof IBusinessObjectMethodMetadata);
        assertEquals("void trim( tcitem<string> code )", method.toString());
        assertEquals("a", method.invokeWithStrings(" a ", new Object[0]));

        // An adapter of any other class is refused when the metadata is created, not when it is
        // invoked.
        final IMethodImplementationAdapter other = new IMethodImplementationAdapter() {
            public Object invoke(Object i, Object[] p) { return null; }
            public Object invokeWithStrings(Object i, Object[] p) { return null; }
        };
        refused(() -> F.createMethodMetadata("trim", params, null, other, null), "p_implementation is an instance of invalid class");
    }

    @Test
    public void parameterScopeAndTypeAreChecked() {
        // Scopes are matched in lower case, so "IN" is refused.
        refused(() -> F.createParameterMetadata("IN", "code", STRING, null), "p_scope must be 'in', 'inout' or 'out'");
        // An unknown type name is accepted at creation; the lookup and its RuntimeException come
        // only from getType.
        IParameterMetadata unknown = F.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return", "no.such.Type", null);
        try {
            unknown.getType();
            fail();
        } catch (RuntimeException e) {
            assertEquals("No business object metadata for type 'no.such.Type'", e.getMessage());
        }
    }
}
