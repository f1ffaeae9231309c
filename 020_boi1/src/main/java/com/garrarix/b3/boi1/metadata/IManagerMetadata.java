package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a business object manager: its methods and the business objects it manages.
 */
public interface IManagerMetadata
{
	IMethodMetadata[] getMethods();

	IManagerMethodMetadata[] getMethods2();

	IBusinessObjectMetadata[] getManagedObjects();

	boolean isManagerOf(String p_type);

	String getTypeName();

	String[] getDescription();
}
