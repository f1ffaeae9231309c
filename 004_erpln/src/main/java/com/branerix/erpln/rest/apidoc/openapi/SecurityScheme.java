package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A security scheme: HTTP basic, or an API key passed in a header or the query.
 */
public class SecurityScheme extends JsonElement {

	/**
	 * Where an API key is passed.
	 */
	public enum In
	{
		query, header
	}

	private SecurityScheme( String type, String description )
	{
		set( "type", type );
		set( "description", description );
	}

	public static SecurityScheme createBasicSecurityScheme( String description )
	{
		return new SecurityScheme( "basic", description );
	}

	public static SecurityScheme createApiKeySecurityScheme( String name, In in, String description )
	{
		SecurityScheme scheme = new SecurityScheme( "apiKey", description );
		scheme.set( "name", name );
		scheme.set( "in", in.name() );
		return scheme;
	}
}
