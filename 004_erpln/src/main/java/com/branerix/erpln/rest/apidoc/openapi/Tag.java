package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A tag that groups operations.
 */
public class Tag extends JsonElement {

	public Tag( String name, String description )
	{
		set( "name", name );
		set( "description", description );
	}
}
