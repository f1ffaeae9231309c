package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a parameter or return value of a BOI method.
 */
public interface IParameterMetadata
{
	String SCOPE_IN = "in";
	String SCOPE_INOUT = "inout";
	String SCOPE_OUT = "out";

	/** @return one of {@link #SCOPE_IN}, {@link #SCOPE_INOUT}, {@link #SCOPE_OUT} */
	String getScope();

	String getName();

	IObjectMetadata getType();

	String[] getDescription();
}
