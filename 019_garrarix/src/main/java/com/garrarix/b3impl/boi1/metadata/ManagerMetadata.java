/*
 * Holds the metadata of a business object manager: its type name, its methods, the type names of
 * the objects it manages and an optional description. The constructor validates all inputs before
 * storing them. The array getters return copies, except getManagedObjects, which turns the managed
 * type names into business object metadata through MetadataUtil on first call and caches that
 * array. toString builds a textual declaration from the same data, and because it calls
 * getManagedObjects it can trigger those lookups.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.MetadataUtil;

/**
 * Internal class implementing {@link IManagerMetadata}.
 */
class ManagerMetadata implements IManagerMetadata {

    private static final String EMPTY_STRING  = new String().intern();
    /**
     * Shared zero-length array used when no description is given, so getDescription and toString
     * never have to handle null.
     */
    private static final String []EMPTYDESCRIPTION = new String[0];

    ManagerMetadata(String p_typeName, IManagerMethodMetadata[] p_methods,
      String[] p_managedObjectsTypeNames, String []p_description)
    throws IllegalArgumentException {
        // Every check runs before any field is set, so a constructed instance always has a
        // non-empty type name and null-free method and managed-type arrays. A null description is
        // allowed, but null entries inside a given description are not.
        if (p_typeName==null || p_typeName.length()==0)
            throw new IllegalArgumentException
              ("p_typeName must be non-null with length > 0");
        if (p_methods==null || containsNulls(p_methods))
            throw new IllegalArgumentException
              ("p_methods must be non-null with non-null contents");
        if (p_managedObjectsTypeNames==null ||
          containsNulls(p_managedObjectsTypeNames)) {
            throw new IllegalArgumentException
              ("p_managedObjectsTypeNames must " +
               "be non-null with non-null contents");
        }
        if (p_description!=null && containsNulls(p_description))
            throw new IllegalArgumentException
              ("p_description must have non-null contents");
        m_typeName = p_typeName;
        m_methods = p_methods;
        m_managedObjectsTypeNames = p_managedObjectsTypeNames;
        if (p_description==null)
            m_description = EMPTYDESCRIPTION;
        else
            m_description = p_description;
    }

    /**
     * Returns true as soon as one null entry is found; an empty array yields false.
     */
    private boolean containsNulls(Object[] p_array) {
        for (int i=0;i<p_array.length;i++) {
            if (p_array[i]==null)
                return true;
        }
        return false;
    }

    /** {@link IManagerMetadata#getMethods}. */
    public IMethodMetadata[] getMethods() {
        // A fresh array is returned, so writing into the result does not change the stored
        // methods.
        IManagerMethodMetadata[] clone =
          new IManagerMethodMetadata[m_methods.length];
        System.arraycopy(m_methods, 0, clone, 0, m_methods.length);
        return clone;
    }

    /** {@link IManagerMetadata#getMethods2}. */
    public IManagerMethodMetadata[] getMethods2() {
        IManagerMethodMetadata[] clone =
          new IManagerMethodMetadata[m_methods.length];
        System.arraycopy(m_methods, 0, clone, 0, m_methods.length);
        return clone;
    }

    /** {@link IManagerMetadata#getManagedObjects}. */
    public IBusinessObjectMetadata[] getManagedObjects()
    throws RuntimeException {
        // The lookup runs once. The cache is assigned only after every name has resolved, so a
        // RuntimeException from MetadataUtil leaves it null and the next call retries all lookups.
        // The cached array itself is returned, not a copy.
        if (m_managedObjects==null) {
            IBusinessObjectMetadata[] metadata =
              new IBusinessObjectMetadata[m_managedObjectsTypeNames.length];
            for (int i=0; i<m_managedObjectsTypeNames.length; i++) {
                metadata[i] = MetadataUtil.
                  getBusinessObjectMetadata(m_managedObjectsTypeNames[i]);
            }
            m_managedObjects = metadata;
        }
        return m_managedObjects;
    }

    /** {@link IManagerMetadata#isManagerOf}. */
    public boolean isManagerOf(String p_type) {
        // Exact, case-sensitive match against the stored names. A null p_type yields false,
        // because the constructor guarantees every stored name is non-null.
        for (int i=0; i<m_managedObjectsTypeNames.length; i++) {
            if (m_managedObjectsTypeNames[i].equals(p_type))
                return true;
        }
        return false;
    }

    /** {@link IManagerMetadata#getTypeName}. */
    public String getTypeName() {
        return m_typeName;
    }

    /** {@link IManagerMetadata#getDescription}. */
    public String []getDescription() {
        // Returns a copy so changes to the result do not reach the stored description.
        String []clone = new String[m_description.length];
        System.arraycopy(m_description, 0, clone, 0, m_description.length);
        return clone;
    }

    /**
     * Returns a string representation of this metadata object.
     * @return string representation of this instance
     */
    public String toString() {
        // Output is a header line with the type name, then one tab-indented // line per
        // description entry, then a brace block. The block lists each managed type, then a blank
        // line, then each method's toString.
        StringBuffer buf = new StringBuffer("BusinessObjectManager ");
        buf.append(getTypeName());
        buf.append('\n');
        String []description = getDescription();
        for (int i=0; i<description.length; i++) {
            buf.append("\t//");
            StringUtil.appendEscapedString(buf, description[i], EMPTY_STRING);
            buf.append("\n");
        }
        buf.append("{\n");
        IBusinessObjectMetadata []objects = getManagedObjects();
        for (int i=0; i<objects.length; i++) {
            buf.append('\t');
            BusinessObjectMetadata.appendTypeString(buf, objects[i]);
            buf.append('\n');
        }
        buf.append('\n');
        for (int i=0; i<m_methods.length; i++)
            buf.append("\t" + m_methods[i] + "\n");
        buf.append("}\n");
        return buf.toString();
    }


    private final String                   m_typeName;
    private final IManagerMethodMetadata[] m_methods;
    private final String[]                 m_managedObjectsTypeNames;
    /**
     * Null until getManagedObjects first completes all its lookups.
     */
    private IBusinessObjectMetadata[]      m_managedObjects = null;
    private final String                   []m_description;
}
