/*
 * Holds the checked, unchangeable metadata common to every member of a business object: name,
 * cardinality range, description lines, and read-only and attribute flags. The constructor
 * enforces the rules on these values and the getters expose them. toString builds a one-line
 * summary by asking the subclass for its type text through appendTypeString, then adding the
 * cardinality, the name and any description.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IMemberMetadata;

/**
 * Base class for all types that represent members of Business Object members
 *
 * This represents the metadata for a member of a Business Object, for
 * example a property.
 */
abstract class
	AbstractMemberMetadata
	implements IMemberMetadata
{
	/**
	 * Shared zero-length array stored when no description is given, so m_description is never null
	 * and getDescription and toString need no null check.
	 */
	private final static String[] EMPTYDESCRIPTION=new String[0];
	
    /**
     * Testing for null elements.
     * @param p_objects null elements returns true 
     * @return the containment of null elements
     */
    private static boolean
    containsNulls(Object [] p_objects)
    {
        // Stops at the first null. The caller must pass a non-null array, which is why the
        // constructor tests p_description for null first.
        for (int i=0;i<p_objects.length;i++)
            {
                if (p_objects[i]==null){
                  return true;
                }
            }
        return false;
    }

	private final String  m_name;
	private final int 	  m_cardinalityMin;
	private final int 	  m_cardinalityMax;
	private final String[] m_description;
	private final boolean m_readOnly;
	private final boolean m_attribute;
	
	public String
	getName()
	{	return m_name;
	}
	
	public int
	getCardinalityMax()
	{
		return m_cardinalityMax;
	}

	public int
	getCardinalityMin()
	{
		return m_cardinalityMin;
	}

    public String[]
	getDescription()
    {
        // Returns a fresh copy, so callers cannot change the stored description lines through the
        // result.
        String[] copy=new String[m_description.length];
        System.arraycopy(m_description,0,copy,0,m_description.length);
        return copy;
    }

	public boolean
	isReadOnly()
	{
		return m_readOnly;
	}
	
	public boolean
	isAttribute()
	{
		return m_attribute;
	}
	
	
	AbstractMemberMetadata(String p_name,
						   int 	  p_cardinalityMin,
						   int 	  p_cardinalityMax,
						   String[] p_description,
						   boolean  p_readOnly,
						   boolean  p_attribute)
		throws IllegalArgumentException
	{
		if (p_name==null||p_name.length()==0)
			throw new IllegalArgumentException("p_name must be non-null with length > 0");
		if (p_cardinalityMin<0)
			throw new IllegalArgumentException("p_cardinalityMin must be 0 or greater");
		// INFINITE_CARDINALITY skips the upper-bound check. Otherwise the maximum must be at least
		// 1 and at least the minimum: min 0 with max 1 passes, while min 2 with max 1, or max 0,
		// throws.
		if (p_cardinalityMax != IMemberMetadata.INFINITE_CARDINALITY)
		{
			if (p_cardinalityMax<p_cardinalityMin || p_cardinalityMax<1)
				throw new IllegalArgumentException( "p_cardinalityMax must be greater than 0 and greater than or equal to p_cardinalityMin "+
													"or equal to INFINITE_CARDINALITY");
    	}
        if (p_description != null && containsNulls(p_description))
            throw new IllegalArgumentException("p_description must have non-null contents");

		m_name=p_name;
		m_cardinalityMin=p_cardinalityMin;
		m_cardinalityMax=p_cardinalityMax;
        m_readOnly=p_readOnly;
        m_attribute=p_attribute;
        if (p_description==null)
	    m_description=EMPTYDESCRIPTION;
        else
            m_description=p_description;
	
	}
	
	/**
	 * @param io_buffer buffer to which the type string will be appended
	 */
	protected abstract void
	appendTypeString(StringBuffer io_buffer);
	
	private void
	appendCardinalityString(StringBuffer io_buffer)
	{
		// Equal bounds print one number, so min 1 and max 1 give "[1]". Otherwise min 0 and max 3
		// give "[0..3]", and an infinite maximum gives "[0..n]".
		io_buffer.append("[" + m_cardinalityMin);
		if (m_cardinalityMin != m_cardinalityMax)
		{
			io_buffer.append("..");
			if (m_cardinalityMax == IMemberMetadata.INFINITE_CARDINALITY)
			{
				io_buffer.append("n");
			}
			else
			{
				io_buffer.append(m_cardinalityMax);
			}
		}
		
		io_buffer.append("]");
	}
	
	/**
	 * @return string representation of this metadata type
	 */
	public String
	toString()
	{
		StringBuffer buffer = new StringBuffer();
		appendTypeString(buffer);
		appendCardinalityString(buffer);
		buffer.append(' ');
		buffer.append(getName());
		String[] lines=getDescription();
		if (lines.length>0)
		{	buffer.append(" //");
			StringUtil.appendDescription( buffer, lines);
		}
		return buffer.toString();
	}
}
