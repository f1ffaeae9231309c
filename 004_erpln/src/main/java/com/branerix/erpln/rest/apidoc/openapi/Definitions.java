package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The data types of a specification, each a schema by name.
 */
public class Definitions extends NamedElements<Schema> {

	Definitions()
	{
	}

	public void addDefinition( String name, Schema schema )
	{
		add( name, schema );
	}
}
