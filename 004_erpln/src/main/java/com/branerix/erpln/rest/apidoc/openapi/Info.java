package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The info object of a specification: title, version and description of the API.
 */
public class Info extends JsonElement {

	Info()
	{
	}

	public void setDescription( String description )
	{
		set( "description", description );
	}
}
