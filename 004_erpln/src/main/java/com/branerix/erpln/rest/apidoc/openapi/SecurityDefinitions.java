package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The security schemes of a specification by name.
 */
public class SecurityDefinitions extends NamedElements<SecurityScheme> {

	SecurityDefinitions()
	{
	}

	public void addSecurityScheme( String name, SecurityScheme scheme )
	{
		add( name, scheme );
	}
}
