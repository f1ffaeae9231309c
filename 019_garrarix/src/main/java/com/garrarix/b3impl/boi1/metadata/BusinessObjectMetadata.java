/*
 * Describes one business object type: its Java class name, its XML data type (returned both as the
 * proxy name and as the DCD type), its methods and its members. The constructor rejects empty or
 * null inputs, and the getters hand out array copies. newInstance creates objects of the type by
 * reflection. toString renders a listing of members and methods, and it uses the static
 * appendTypeString that IteratorMetadata also calls.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IBusinessObjectMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;

public class
	BusinessObjectMetadata
	extends AbstractObjectMetadata
	implements IBusinessObjectMetadata
{
	private static final String EMPTY_STRING = new String().intern();
	
	/**
	 * Set on the first newInstance call and reused afterwards, so the lookup of the class by name
	 * runs once per metadata object.
	 */
	private Class m_businessObjectClass;

    private final IMethodMetadata[] m_methods;
    private final IMemberMetadata[] m_members;
    private final String m_xmlDataType;
    
	BusinessObjectMetadata(String p_typeName,
						   String p_xmlDataType,
						   IBusinessObjectMethodMetadata[] p_methods,
						   IMemberMetadata[] p_members,
                           String[] p_description,
                           boolean  p_readOnly)
		throws IllegalArgumentException
	{
	    super(p_typeName,p_description,p_readOnly);
		if(p_xmlDataType==null || p_xmlDataType.length()==0)
	    	throw new IllegalArgumentException("p_xmlDataType must be non-null and length > 0");
		// Methods and members, unlike the description, get no default: a null array is rejected,
		// while an empty array is accepted.
		if(p_methods==null||containsNulls(p_methods))
			throw new IllegalArgumentException("p_methods must be non-null with non-null contents");
		if(p_members==null||containsNulls(p_members))
			throw new IllegalArgumentException("p_members must be non-null with non-null contents");

		m_xmlDataType=p_xmlDataType;
		m_methods=p_methods;
		m_members=p_members;
	}

	//--- implement interfaces ---

	public IMethodMetadata[]
	getMethods()
	{
		// Gives the same content as getMethods2. Both build a new array, so callers cannot alter
		// m_methods.
		IBusinessObjectMethodMetadata[] copy = new IBusinessObjectMethodMetadata[m_methods.length];
		System.arraycopy( m_methods, 0,
						  copy, 0,
						  m_methods.length );
	    
		return copy;

	}
	
	public IBusinessObjectMethodMetadata[] 
	getMethods2()
	{
		IBusinessObjectMethodMetadata[] copy = new IBusinessObjectMethodMetadata[m_methods.length];
		System.arraycopy( m_methods, 0,
						  copy, 0,
						  m_methods.length );
	    
		return copy;
	}
	
	
	public IMemberMetadata[]
	getMembers()
	{
	    IMemberMetadata[] copy=new IMemberMetadata[m_members.length];
	    System.arraycopy(m_members,0,copy,0,m_members.length);
	    return copy;
	}

	public String
	getProxyName()
	{
		return m_xmlDataType;
	}
	
//============================================
	public Object
	newInstance()
	{
		if (m_businessObjectClass==null)
		{
			try
			{
				// A missing class becomes an unchecked RuntimeException that carries only the
				// original message.
				m_businessObjectClass=Class.forName(this.getTypeName());
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("ClassNotFoundException: "+e.getMessage());
			}
		}
		try
		{
			// Calls the public no-argument constructor. Failures are wrapped the same way, so
			// callers of newInstance deal with no checked exceptions.
			return m_businessObjectClass.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("InstantiationException: "+e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("IllegalAccessException: "+e.getMessage());
		}
	}
	
	
	static void
	appendTypeString(StringBuffer io_buffer, IBusinessObjectMetadata p_boMetadata)
	{
		// Writes the type name followed by the proxy name in angle brackets, for example
		// "Order<OrderProxy>".
		io_buffer.append(p_boMetadata.getTypeName());
		io_buffer.append('<');
		io_buffer.append(p_boMetadata.getProxyName());
		io_buffer.append('>');
	}
	
	public String
	toString()
	{
		// The output has a header line and one "\t//" line per description entry. Then come the
		// members, a blank line and the methods inside braces, each rendered by its own toString
		// on a tab-indented line.
		StringBuffer buffer = new StringBuffer("BusinessObject ");
		appendTypeString(buffer, this);
		buffer.append('\n');
        String[] lines = getDescription();
		for( int i=0;i<lines.length;i++)
		{
		    buffer.append("\t//");
		    StringUtil.appendEscapedString( buffer, lines[i], EMPTY_STRING);
		    buffer.append("\n");
		}
		buffer.append("{\n");
		for (int i=0;i<m_members.length;i++)
			buffer.append("\t" + m_members[i] + "\n");
		buffer.append("\n");
		for (int i=0;i<m_methods.length;i++)
			buffer.append("\t" + m_methods[i] + "\n");
		buffer.append("}\n");
		return buffer.toString();
	}
	
	public boolean
	isPrimal() { return false; }

	
	public String 
	getDCDType() { return m_xmlDataType; }
}
