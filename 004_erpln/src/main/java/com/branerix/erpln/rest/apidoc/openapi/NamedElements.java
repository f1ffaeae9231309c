package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A JSON object whose fields are named elements of one kind: paths, definitions, responses.
 */
abstract class NamedElements<T> extends JsonElement {

	void add( String name, T element )
	{
		fields.put( name, element );
	}
}
