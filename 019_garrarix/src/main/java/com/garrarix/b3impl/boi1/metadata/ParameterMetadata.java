/*
 * Describes one method parameter: its scope, name, type and optional description. Both
 * constructors share checkScopeNameAndDescription. One takes the type as metadata and records its
 * name. The other takes only a type name, which getType resolves through MetadataUtil on first
 * call and caches. toString prints the type, the name and any description, so it may trigger that
 * lookup.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IIteratorMetadata;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;
import com.garrarix.b3.boi1.metadata.MetadataUtil;

/**
 * Internal class implementing {@link IParameterMetadata}.
 */
class ParameterMetadata implements IParameterMetadata {

    ParameterMetadata(String p_scope, String p_name, String p_typeName,
      String []p_description)
    throws IllegalArgumentException {
        // Shared checks run first. In this constructor m_type stays null until getType fills it.
        checkScopeNameAndDescription(p_scope, p_name, p_description);
        if (p_typeName==null || p_typeName.length()==0) {
            throw new IllegalArgumentException
              ("p_typeName must be non-null with length > 0");
        }
        // Interning gives every instance the pooled copy of its scope string.
        m_scope = p_scope.intern();
        m_name = p_name;
        m_typeName = p_typeName;
        if (p_description==null)
            m_description = EMPTYDESCRIPTION;
        else
            m_description = p_description;
    }

    /** Creates a new instance of ParameterMetadata */
    ParameterMetadata(String p_scope, String p_name, IObjectMetadata p_type,
      String []p_description)
    throws IllegalArgumentException {
        checkScopeNameAndDescription(p_scope, p_name, p_description);
        if (p_type==null)
            throw new IllegalArgumentException("p_type must be non-null");
        m_scope = p_scope.intern();
        m_name = p_name;
        m_type = p_type;
        // The name is read from the given metadata, so m_typeName is set whichever constructor is
        // used.
        m_typeName = p_type.getTypeName();
        if (p_description==null)
            m_description = EMPTYDESCRIPTION;
        else
            m_description = p_description;
    }

    private void checkScopeNameAndDescription(String p_scope, String p_name,
      String []p_description)
    throws IllegalArgumentException {
        // The scope must equal one of the three scope constants; any other value, including null,
        // is rejected.
        if (p_scope==null ||
          (!p_scope.equals(SCOPE_IN) && !p_scope.equals(SCOPE_INOUT) &&
           !p_scope.equals(SCOPE_OUT))) {
            throw new IllegalArgumentException
              ("p_scope must be 'in', 'inout' or 'out'");
        }
        if (p_name==null || p_name.length()==0)
            throw new IllegalArgumentException
              ("p_name must be non-null with length > 0");
        if (p_description!=null && containsNulls(p_description))
            throw new IllegalArgumentException
              ("p_description must have non-null contents");
    }

    private static boolean containsNulls(Object[] p_array) {
        for (int i=0;i<p_array.length;i++) {
            if (p_array[i]==null)
                return true;
        }
        return false;
    }

    /** {@link IParameterMetadata#getScope}. */
    public String getScope() {
        return m_scope;
    }

    /** {@link IParameterMetadata#getName}. */
    public String getName() {
        return m_name;
    }

    /** {@link IParameterMetadata#getType}. */
    public IObjectMetadata getType() throws RuntimeException {
        // If the lookup throws, m_type stays null and the next call tries again. Once it is set,
        // the same object is returned every time.
        if (m_type==null)
            m_type = MetadataUtil.getBusinessObjectMetadata(m_typeName);
        return m_type;
    }

    /** {@link IParameterMetadata#getDescription}. */
    public String []getDescription() {
        // A copy, so callers cannot change the stored description.
        String []clone = new String[m_description.length];
        System.arraycopy(m_description, 0, clone, 0, m_description.length);
        return clone;
    }

    /**
     * Chooses the rendering for business object, primal and iterator types; any other kind of type
     * prints ***ERROR***.
     */
    private void appendTypeString(StringBuffer p_buf) {
        IObjectMetadata md = getType();
        if (md instanceof IBusinessObjectMetadata) {
            BusinessObjectMetadata.
              appendTypeString(p_buf, (IBusinessObjectMetadata) md);
        }
        else if (md instanceof IPrimalObjectMetadata) {
            PrimalObjectMetadata.
              appendTypeString(p_buf, (IPrimalObjectMetadata) md);
        }
        else if (md instanceof IIteratorMetadata) {
            IteratorMetadata.
              appendTypeString(p_buf, (IIteratorMetadata) md);
        }
        else
            p_buf.append("***ERROR***");
    }

    /**
     * Returns a string representation of this metadata object.
     * @return string representation of this instance
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        appendTypeString(buf);
        buf.append(' ');
        buf.append(getName());
        String []description = getDescription();
        if (description.length>0) {
            buf.append("/*");
            StringUtil.appendDescription(buf, description);
            buf.append("*/");
        }
        return buf.toString();
    }

    private static final String []EMPTYDESCRIPTION =
      new String[0];

    private final String m_scope;
    private final String m_name;
    private final String m_typeName;
    /**
     * Null until getType resolves it, when the parameter was built from a type name.
     */
    private IObjectMetadata m_type = null;
    private final String[] m_description;
}
