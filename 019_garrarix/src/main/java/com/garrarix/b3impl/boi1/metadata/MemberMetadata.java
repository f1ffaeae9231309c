package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IMemberAccessor;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;
import com.garrarix.b3.boi1.metadata.MetadataUtil;

/**
 * Member whose type is either given by name and resolved on the first getType, or given directly
 * as non-primal object metadata.
 */
class MemberMetadata extends AbstractMemberMetadata {
    /** Creates a new instance of MemberMetadata */
    MemberMetadata(String  p_name,
                   String  p_typeName,
                   int     p_iterPriority,
                   int     p_attrs,
                   IMemberAccessor p_accessor, 
                   String  []p_description,
                   boolean p_isExported) 
                   throws IllegalArgumentException {
        super(p_name, p_iterPriority, p_attrs, p_description, p_isExported, false);
        // In this form m_type stays null until getType resolves the name.
        if (p_typeName==null || p_typeName.length()==0)
            throw new IllegalArgumentException
              ("p_typeName must be non-null with length > 0");
        if (p_accessor==null)
            throw new IllegalArgumentException("p_accessor must be non-null");
        m_typeName = p_typeName;
        m_accessor = p_accessor;
    }

    /** Creates a new instance of MemberMetadata */
    MemberMetadata(String  p_name,
                   IObjectMetadata p_type,
                   int     p_iterPriority,
                   int     p_attrs,
                   IMemberAccessor p_accessor, 
                   String  []p_description,
                   boolean p_isExported) 
                   throws IllegalArgumentException {
        super(p_name, p_iterPriority, p_attrs, p_description, p_isExported, false);
        if (p_type==null)
            throw new IllegalArgumentException("p_type must be non-null");
        // Primal types are refused here, so a type given directly is never IPrimalObjectMetadata.
        if (p_type instanceof IPrimalObjectMetadata)
            throw new IllegalArgumentException
              ("p_type can not be of type IPrimalObjectMetadata");
        if (p_accessor==null)
            throw new IllegalArgumentException("p_accessor must be non-null");
        // m_typeName stays null in this form. getType never reads it, because m_type is already
        // set.
        m_type = p_type;
        m_accessor = p_accessor;
    }
    /**
      * Returns the metadata of the member's type, looking it up by type
      * name on first use.
      * @return member data type metadata
      * @throws RuntimeException when type can not be provided
      */
    public IObjectMetadata getType() throws RuntimeException {
        // Only a lookup that returns is cached. If it throws, m_type stays null and the next call
        // tries again.
        if (m_type==null)
            m_type = MetadataUtil.getBusinessObjectMetadata(m_typeName);
        return m_type;
    }
    /**
      * Returns the value of this member for the specified Business Object
      * instance.
      * @param p_objectInstance Business Object instance
      * @return value of this member for the specified Business Object instance
      */
    public Object getValue(Object p_objectInstance)
      throws IllegalArgumentException {
        return m_accessor.getValue(p_objectInstance);
    }

    /**
      * Stores <TT>p_value</TT> as the member value within the
      * <TT>p_objectInstance</TT> Business Object.
      * @param p_objectInstance Business Object for which the value has to
      *  be installed
      * @param p_value value to be installed
      */
    public void setValue(Object p_objectInstance, Object p_value)
      throws IllegalArgumentException {
        m_accessor.setValue(p_objectInstance, p_value);
    }

    /**
     * Appends the type information of this member to the end of
     * <code>p_buffer</code>.
     * @param p_buffer <code>StringBuffer</code> to which type information
     *  is appended
     */
    protected void appendTypeString(StringBuffer p_buffer) {
        // This can throw through getType. Any type that is not business object metadata is written
        // as the ***ERROR*** marker.
        IObjectMetadata md = getType();
        if (md instanceof IBusinessObjectMetadata) {
            BusinessObjectMetadata.
              appendTypeString(p_buffer, (IBusinessObjectMetadata) md);
        }
        else
            p_buffer.append("***ERROR***");
    }

    public String getInternalXMLName() {
        return m_accessor.getInternalXMLTagName();
    }
    
    private String  m_typeName = null;
    private IObjectMetadata m_type = null;
    private final IMemberAccessor m_accessor;

}
