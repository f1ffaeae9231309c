package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a member of a business object.
 */
public interface IMemberMetadata
{
	/** Maximum cardinality of a member that may occur any number of times. */
	int INFINITE_CARDINALITY = -1;

	String getName();

	int getCardinalityMin();

	/** @return the maximum number of occurrences, or {@link #INFINITE_CARDINALITY} */
	int getCardinalityMax();

	String[] getDescription();

	boolean isReadOnly();

	boolean isAttribute();

	IObjectMetadata getType();

	Object getValue(Object p_objectInstance);

	void setValue(Object p_objectInstance, Object p_value);

	/** @return the tag of the member in the XML that the ERP gives and takes */
	String getInternalXMLName();
}
