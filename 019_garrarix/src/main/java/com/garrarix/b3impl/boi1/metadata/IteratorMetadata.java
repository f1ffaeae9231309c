/*
 * Metadata for an iterator return type. The inherited type name is always the fixed Iterator class
 * name, and the entry is read-only. The name of the business object it yields is kept separately
 * and turned into metadata only when first asked for.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IIteratorMetadata;
import com.garrarix.b3.boi1.metadata.MetadataUtil;

class
	IteratorMetadata
	extends AbstractObjectMetadata 
	implements IIteratorMetadata
{
	private static final String ITERATOR_JAVATYPE = "com.garrarix.b3.boi1.Iterator".intern();
	private final String m_typeName;	
	/**
	 * Stays null until getBusinessObjectType resolves it. If the lookup returns null, the next
	 * call tries again.
	 */
	private IBusinessObjectMetadata m_type=null;
	
	IteratorMetadata(String p_typeName,
					 String[] p_description)
	{	super(ITERATOR_JAVATYPE,p_description,true);
		
		if (p_typeName==null || p_typeName.length()==0)
			throw new IllegalArgumentException("p_typeName must be non-null");
		
		m_typeName = p_typeName;
	}

	// --- implementing user interface ---
	public IBusinessObjectMetadata
	getBusinessObjectType()
	{
		if (m_type == null)
			m_type = MetadataUtil.getBusinessObjectMetadata(m_typeName);
			
		return m_type;
	}
    
	static void
	appendTypeString(StringBuffer io_buffer, IIteratorMetadata p_iMetadata)
	{
        // Produces, for example, "com.garrarix.b3.boi1.Iterator:Order<OrderProxy>".
        io_buffer.append(ITERATOR_JAVATYPE);
		io_buffer.append(':');
		// Needs the element type to resolve, because the delegate reads its type name and proxy
		// name.
		BusinessObjectMetadata.appendTypeString( io_buffer, p_iMetadata.getBusinessObjectType());
	}
    
	public String
	toString()
	{
		StringBuffer buffer = new StringBuffer();
		appendTypeString(buffer, this);
		return buffer.toString();
	}
	
	public boolean 
	isPrimal() { return false; }
	
	public boolean
	isIterator() { return true; }

	public String
	getDCDType() { return null; }

}
