package com.garrarix.b3.boi1.metadata;

import java.lang.reflect.Method;

/**
 * Finds metadata by type name.
 */
public class MetadataUtil
{
	private MetadataUtil()
	{
	}

	/**
	 * The type name is a business object class; its static retrieveMetadata gives the metadata.
	 * @throws RuntimeException when the class or its metadata cannot be had
	 */
	public static IBusinessObjectMetadata getBusinessObjectMetadata(String p_typeName)
	{
		try
		{	Method getmeta = Class.forName(p_typeName).getMethod("retrieveMetadata");
			return (IBusinessObjectMetadata)getmeta.invoke(null);
		}
		catch (Exception e)
		{	throw new RuntimeException("No business object metadata for type '" + p_typeName + "'", e);
		}
	}
}
