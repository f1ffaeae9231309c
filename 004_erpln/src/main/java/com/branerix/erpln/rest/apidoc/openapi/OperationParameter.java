package com.branerix.erpln.rest.apidoc.openapi;

/**
 * A parameter of an operation.
 */
public class OperationParameter extends JsonElement {

	/**
	 * Where the parameter is passed.
	 */
	public enum Location
	{
		query, header, path, formData, body
	}

	public OperationParameter( Location location, String name )
	{
		set( "name", name );
		set( "in", location.name() );
		// path parameters are always required
		if ( location == Location.path )
		{
			setRequired( true );
		}
	}

	public void setRequired( boolean required )
	{
		set( "required", Boolean.valueOf( required ) );
	}

	public void setDescription( String description )
	{
		set( "description", description );
	}

	public void setType( String type )
	{
		set( "type", type );
	}

	public void setSchema( Schema schema )
	{
		set( "schema", schema );
	}
}
