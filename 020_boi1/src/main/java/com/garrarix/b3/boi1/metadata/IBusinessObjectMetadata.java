package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a business object class: its members and methods.
 */
public interface IBusinessObjectMetadata extends IObjectMetadata
{
	IMethodMetadata[] getMethods();

	IBusinessObjectMethodMetadata[] getMethods2();

	IMemberMetadata[] getMembers();

	/** @return the XML name of the business object */
	String getProxyName();

	/** @return a new, empty instance of the business object class */
	Object newInstance();
}
