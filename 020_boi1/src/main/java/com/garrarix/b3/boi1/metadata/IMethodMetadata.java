package com.garrarix.b3.boi1.metadata;

import java.lang.reflect.InvocationTargetException;

/**
 * Metadata of a BOI method; it also runs the method.
 */
public interface IMethodMetadata
{
	String getName();

	IParameterMetadata[] getParameters();

	/** @return the return value's metadata, or null for void */
	IParameterMetadata getReturnType();

	Object invoke(Object p_instance, Object[] p_params)
		throws IllegalArgumentException, InvocationTargetException;

	/**
	 * Runs the method with primal parameters given as strings and business object parameters as
	 * business objects.
	 */
	Object invokeWithStrings(Object p_instance, Object[] p_params)
		throws IllegalArgumentException, InvocationTargetException;

	String[] getDescription();
}
