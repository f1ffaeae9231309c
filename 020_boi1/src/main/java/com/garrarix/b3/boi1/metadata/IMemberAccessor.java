package com.garrarix.b3.boi1.metadata;

/**
 * Reads and writes one member of a business object.
 */
public interface IMemberAccessor
{
	Object getValue(Object p_objectInstance);

	void setValue(Object p_objectInstance, Object p_value);

	/** @return the tag of the member in the XML that the ERP gives and takes */
	String getInternalXMLTagName();
}
