package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The operations of one path, one per HTTP method.
 */
public class PathItem extends JsonElement {

	public Operation newOperation( Operation.Method method, String operationId )
	{
		Operation operation = new Operation( operationId );
		set( method.name(), operation );
		return operation;
	}
}
