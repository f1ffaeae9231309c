package com.branerix.erpln.rest.apidoc.openapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

/**
 * Base of the OpenAPI 2.0 model: each element keeps its JSON fields in the order they are set
 * and writes them as a JSON object. A field set to null is left out.
 */
abstract class JsonElement implements JSONAware {

	final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	void set( String name, Object value )
	{
		if ( value == null )
		{
			fields.remove( name );
		}
		else
		{
			fields.put( name, value );
		}
	}

	void setArray( String name, Object... values )
	{
		set( name, values == null ? null : Arrays.asList( values ) );
	}

	@SuppressWarnings( "unchecked" )
	<T> T child( String name, T created )
	{
		if ( !fields.containsKey( name ) )
		{
			fields.put( name, created );
		}
		return (T)fields.get( name );
	}

	@Override
	public String toJSONString()
	{
		return JSONValue.toJSONString( fields );
	}
}
