/*
 * Shared base for method metadata. It validates and stores a method's name, parameters, optional
 * return type, implementation adapter and optional description, and passes both forms of
 * invocation straight to the adapter. The parameter and description getters return copies of the
 * stored arrays, and toString builds a signature-like line from the same fields.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;

import java.lang.reflect.InvocationTargetException;

/**
 * Common base class for all classes that want to implement 
 * {@link IMethodMetadata}.
 */
public abstract class MethodMetadata implements IMethodMetadata {
    /**
     * Constructs an instance of the {@link IMethodMetadata} class with the
     * specified name, parameters, return type, adapter and description.
     */
    MethodMetadata(String p_name,
                   IParameterMetadata []p_parameters,
                   IParameterMetadata p_returnType,
                   IMethodImplementationAdapter p_implementation,
                   String []p_description)
    throws IllegalArgumentException {
        // All checks run before any field is set. The return type is not checked; a null return
        // type stands for a method that returns nothing and is printed as void.
        if (p_name==null || p_name.length()==0)
            throw new IllegalArgumentException
              ("p_name must be non-null with length > 0");
        if (p_parameters==null || containsNulls(p_parameters))
            throw new IllegalArgumentException
              ("p_parameters must be non-null with non-null contents");
        if (p_implementation==null)
            throw new IllegalArgumentException("p_implementation must be non-null");
        if (p_description!=null && containsNulls(p_description))
            throw new IllegalArgumentException
              ("p_description must have non-null contents");
        m_name = p_name;
        m_parameters = p_parameters;
        m_returnType = p_returnType;
        m_implementation = p_implementation;
        // A missing description becomes the shared empty array, so getDescription and toString
        // never see null.
        if (p_description==null)
            m_description = EMPTYDESCRIPTION;
        else
            m_description = p_description;
    }

    private static boolean containsNulls(Object[] p_array) {
        for (int i=0;i<p_array.length;i++) {
            if (p_array[i]==null)
                return true;
        }
        return false;
    }

    /** {@link IMethodMetadata#getName}. */
    public String getName() {
        return m_name;
    }

    /** {@link IMethodMetadata#getParameters}. */
    public IParameterMetadata []getParameters() {
        IParameterMetadata []clone =
           new IParameterMetadata[m_parameters.length];
        System.arraycopy(m_parameters, 0, clone, 0, m_parameters.length);
        return clone;
    }

    /** {@link IMethodMetadata#getReturnType}. */
    public IParameterMetadata getReturnType() {
        return m_returnType;
    }

    /** {@link IMethodMetadata#invoke}. */
    public Object invoke(Object p_boManager, Object []p_params)
    throws IllegalArgumentException, InvocationTargetException {
        // Argument checking and the call itself are left to the adapter, and its exceptions
        // propagate to the caller.
        return m_implementation.invoke(p_boManager, p_params);
    }

    /** {@link IMethodMetadata#invokeWithStrings}. */
    public Object invokeWithStrings(Object p_boManager, Object []p_params)
    throws IllegalArgumentException, InvocationTargetException {
        return m_implementation.invokeWithStrings(p_boManager, p_params);
    }

    /** {@link IMethodMetadata#getDescription}. */
    public String []getDescription() {
        // A copy, so callers cannot alter the stored description through the result.
        String []clone = new String[m_description.length];
        System.arraycopy(m_description, 0, clone, 0, m_description.length);
        return clone;
    }

    /**
     * Returns a string representation of this metadata object.
     * @return string representation of this instance
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // A null return type prints as void; otherwise the return type's own toString is used.
        if (m_returnType == null) {
            buf.append("void");
        } else {
            buf.append(m_returnType);
        }
        buf.append(' ');
        buf.append(m_name);
        buf.append('(');
        // With return type R, name find and parameters a and b, this builds "R find( a, b )". With
        // no parameters it builds "R find()", because the padding spaces are added only when len >
        // 0.
        int len = m_parameters.length;
        if (len>0) {
            buf.append(' ');
            buf.append(m_parameters[0]);
        }
        for (int i=1;i<m_parameters.length;i++) {
            buf.append(", ");
            buf.append(m_parameters[i]);
        }
        if (len>0)
            buf.append(' ');
        buf.append(')');
        String []description = getDescription();
        // The // marker and the description are appended only when there is at least one entry.
        if (description.length>0) {
            buf.append(" //");            
            StringUtil.appendDescription(buf, description);
        }
        return buf.toString();
    }

    private static final String []EMPTYDESCRIPTION = new String[0];

    private final String     m_name;
    private final IParameterMetadata []m_parameters;
    private final IParameterMetadata m_returnType;
    private final IMethodImplementationAdapter m_implementation;
    private final String   []m_description;
}
