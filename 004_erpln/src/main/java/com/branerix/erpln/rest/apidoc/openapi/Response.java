package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A response of an operation, with its description and the schema of its body.
 */
public class Response extends JsonElement {

	public Response( String description )
	{
		set( "description", description );
	}

	public void setSchema( Schema schema )
	{
		set( "schema", schema );
	}
}
