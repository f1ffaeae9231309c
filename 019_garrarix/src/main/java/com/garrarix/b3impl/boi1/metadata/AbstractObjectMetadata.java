/*
 * Base for object-type metadata. It checks and stores a type name, optional description lines and
 * a read-only flag, and finds the business-object metadata for that type name by reflection.
 * Subclasses pass their own type name to the constructor and reuse containsNulls for their own
 * array checks.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;

import java.lang.reflect.Method;

public abstract class 
	AbstractObjectMetadata 
	implements IObjectMetadata
{
	private final static String[] EMPTYDESCRIPTION=new String[0];

    private final String m_typeName;
    private final String[] m_description;
    private final boolean m_readOnly;

    /**
     * Testing for null elements.
     * @param p_objects null elements returns true 
     * @return the containment of null elements
     */
    protected static boolean
    containsNulls(Object [] p_objects)
    {
        for (int i=0;i<p_objects.length;i++)
        {
            if (p_objects[i]==null){
              return true;
            }
        }
        return false;
    }
    
    
    AbstractObjectMetadata(String p_typeName, 
						   String[] p_description,
						   boolean  p_readOnly)
		throws IllegalArgumentException
	{
		if(p_typeName==null||p_typeName.length()==0)
			throw new IllegalArgumentException("p_typeName must be non-null and length > 0");
		if (p_description!=null&&containsNulls(p_description))
		    throw new IllegalArgumentException("p_description must have non-null contents");  
		m_typeName=p_typeName;
		m_readOnly=p_readOnly;
		// A null description becomes the shared empty array, so getDescription always has an array
		// to copy.
		if (p_description==null)
			m_description=EMPTYDESCRIPTION;
		else
			m_description=p_description;
	}

	// --- interface implementation ---
	
	public String
	getTypeName()
	{	
		return m_typeName;
	}

    public String[]
	getDescription()
	{
		String[] copy=new String[m_description.length];
		System.arraycopy(m_description,0,copy,0,m_description.length);
		return copy;
	}

    public boolean
	isReadOnly()
	{	return m_readOnly;
	}
	
    public IBusinessObjectMetadata
	getBusinessObjectMetadata()
	{
		try	// look up the metadata through the static retrieveMetadata
			// method of the business object class
		{ 	Class businessobject = Class.forName(getTypeName());
			Method getmeta       = businessobject.getMethod("retrieveMetadata",(Class[])null);
			// Any exception here is caught below and turns into a null return, for example a
			// missing class or method, or a result that is not IBusinessObjectMetadata.
			return (IBusinessObjectMetadata)getmeta.invoke((Object[])null,(Object[])null);
		}
		catch (Exception e)
		{   return null;
		}
	}
	
	
	
	public boolean
	isIterator()
	{	return false;
	}
		
}
