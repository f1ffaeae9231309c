package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of an iterator over business objects of one type.
 */
public interface IIteratorMetadata extends IObjectMetadata
{
	/** @return the metadata of the business objects the iterator gives */
	IBusinessObjectMetadata getBusinessObjectType();
}
