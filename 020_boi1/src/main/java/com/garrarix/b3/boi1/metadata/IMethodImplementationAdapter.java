package com.garrarix.b3.boi1.metadata;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs a BOI method on an instance; see {@link IMethodMetadata}.
 */
public interface IMethodImplementationAdapter
{
	Object invoke(Object p_instance, Object[] p_params)
		throws IllegalArgumentException, InvocationTargetException;

	Object invokeWithStrings(Object p_instance, Object[] p_params)
		throws IllegalArgumentException, InvocationTargetException;
}
