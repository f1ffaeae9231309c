package com.branerix.erpln.rest.apidoc.openapi;

/**
 * Responses shared by the operations of a specification.
 */
public class ResponsesDefinitions extends NamedElements<Response> {

	ResponsesDefinitions()
	{
	}

	public void addDefinition( String name, Response response )
	{
		add( name, response );
	}
}
