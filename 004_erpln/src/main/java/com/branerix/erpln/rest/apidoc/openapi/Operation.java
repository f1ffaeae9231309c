package com.branerix.erpln.rest.apidoc.openapi;

/**
 * One operation of a path item.
 */
public class Operation extends JsonElement {

	/**
	 * The HTTP methods, named as in the specification.
	 */
	public enum Method
	{
		get, put, post, delete, options, head, patch
	}

	Operation( String operationId )
	{
		set( "operationId", operationId );
	}

	public void setTags( String... tags )
	{
		setArray( "tags", (Object[])tags );
	}

	public void setDescription( String description )
	{
		set( "description", description );
	}

	public void setParameters( OperationParameter... parameters )
	{
		setArray( "parameters", (Object[])parameters );
	}

	public Responses createResponses()
	{
		return child( "responses", new Responses() );
	}
}
