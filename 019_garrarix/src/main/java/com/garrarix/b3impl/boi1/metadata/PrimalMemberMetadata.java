/*
 * Metadata of a business object member whose type is primal. It keeps the primal type and an
 * accessor, and hands every read, write and internal XML tag name to that accessor. Its type
 * string takes the form of PrimalObjectMetadata.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalMemberAccessor;
import com.garrarix.b3.boi1.metadata.IPrimalMemberMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;

/**
 * Member of a primal type. As in MemberMetadata, the iteration priority and attributes of the
 * generated code give the minimum and maximum cardinality.
 */
class PrimalMemberMetadata extends AbstractMemberMetadata implements IPrimalMemberMetadata {
    /**
     * p_notNull and p_dynamic are taken for the generated code's signature; this runtime does not
     * use them.
     */
    PrimalMemberMetadata(String  p_name,
                         IPrimalObjectMetadata p_type,
                         int     p_iterPriority,
                         int     p_attrs,
                         IPrimalMemberAccessor p_accessor,
                         String  []p_description,
                         boolean p_notNull,
                         boolean p_dynamic)
                         throws IllegalArgumentException {
        // Java makes the super call come first, so the base class runs its own handling of name,
        // priority, attributes and description before the null checks on type and accessor below.
        super(p_name, p_iterPriority, p_attrs, p_description, false, false);
        if (p_type==null)
            throw new IllegalArgumentException("p_type must be non-null");
        if (p_accessor==null)
            throw new IllegalArgumentException("p_accessor must be non-null");
        // Both fields are final and checked non-null, so the getters and the accessor calls below
        // never see null.
        m_type = p_type;
        m_accessor = p_accessor;
    }

    public IObjectMetadata getType() {
        return m_type;
    }

    /**
     * Any check on the instance or the value is left to the accessor, which also decides what
     * exception a wrong instance gives.
     */
    public Object getValue(Object p_objectInstance)
      throws IllegalArgumentException {
        return m_accessor.getValue(p_objectInstance);
    }

    public void setValue(Object p_objectInstance, Object p_value)
      throws IllegalArgumentException {
        m_accessor.setValue(p_objectInstance, p_value);
    }

    /**
     * Writes the domain and the DCD type, for example "tcitem<string>" for domain tcitem and type
     * string.
     */
    protected void appendTypeString(StringBuffer p_buffer) {
        PrimalObjectMetadata.appendTypeString(p_buffer, m_type);
    }

    /**
     * The accessor's tag is the member's tag in the ERP-side XML; BusinessObject matches child
     * elements against it when converting to and from the web service XML.
     */
    public String getInternalXMLName() {
        return m_accessor.getInternalXMLTagName();
    }

    private final IPrimalObjectMetadata m_type;
    private final IPrimalMemberAccessor m_accessor;
}
