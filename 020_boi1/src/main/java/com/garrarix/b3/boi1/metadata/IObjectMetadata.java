package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a type that a BOI method or member uses: a business object, an iterator over
 * business objects, or a primal (single valued) type.
 */
public interface IObjectMetadata
{
	/** @return the type name: the Java class of a business object, the DCD type of a primal */
	String getTypeName();

	/** @return the lines of the description, never null */
	String[] getDescription();

	boolean isReadOnly();

	/** @return the metadata of the business object class named by the type name, or null */
	IBusinessObjectMetadata getBusinessObjectMetadata();

	boolean isIterator();

	boolean isPrimal();

	/** @return the XML (DCD) data type, or null for an iterator */
	String getDCDType();
}
