/*
 * Builds the root of an OpenAPI 2.0 document. The constructor sets "swagger" first so that it
 * leads the output. Each create method returns the container already stored under its key, so a
 * second call reuses that container.
 */
package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The root of an OpenAPI 2.0 (Swagger) specification.
 */
public class Specification extends JsonElement {

	public Specification()
	{
		set( "swagger", "2.0" );
	}

	public Info createInfo( String title, String version )
	{
		Info info = new Info();
		info.set( "title", title );
		info.set( "version", version );
		set( "info", info );
		return info;
	}

	public void setHost( String host )
	{
		set( "host", host );
	}

	public void setBasePath( String basePath )
	{
		set( "basePath", basePath );
	}

	public void setTags( Tag... tags )
	{
		// The cast passes the array itself as the varargs, so each tag becomes its own list
		// element.
		setArray( "tags", (Object[])tags );
	}

	public void setConsumes( String... mimeTypes )
	{
		setArray( "consumes", (Object[])mimeTypes );
	}

	public void setProduces( String... mimeTypes )
	{
		setArray( "produces", (Object[])mimeTypes );
	}

	public Paths createPaths()
	{
		return child( "paths", new Paths() );
	}

	public Definitions createDefinitions()
	{
		return child( "definitions", new Definitions() );
	}

	public ResponsesDefinitions createResponsesDefinitions()
	{
		return child( "responses", new ResponsesDefinitions() );
	}

	public SecurityDefinitions createSecurityDefinitions()
	{
		return child( "securityDefinitions", new SecurityDefinitions() );
	}

	public void setSecurity( SecurityRequirement... requirements )
	{
		setArray( "security", (Object[])requirements );
	}
}
