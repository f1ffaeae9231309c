package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The responses of an operation by status code: a response or a reference to a shared one.
 */
public class Responses extends NamedElements<JsonElement> {

	Responses()
	{
	}

	public void addResponse( String code, Response response )
	{
		add( code, response );
	}

	public void addResponse( String code, Reference reference )
	{
		add( code, reference );
	}
}
