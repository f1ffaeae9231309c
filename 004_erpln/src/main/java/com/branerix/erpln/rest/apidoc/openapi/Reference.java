package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A reference to a definition elsewhere in the specification, e.g. "#/responses/errorResponse".
 */
public class Reference extends JsonElement {

	public Reference( String reference )
	{
		set( "$ref", reference );
	}
}
