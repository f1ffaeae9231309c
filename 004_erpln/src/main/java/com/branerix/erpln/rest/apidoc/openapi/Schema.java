/*
 * Models one OpenAPI schema node as JsonElement's ordered field map, with one key per setter,
 * where null removes the key. Nested schemas and property maps are stored as objects and written
 * recursively when the map is serialized. The text constructor copies parsed fields in as they
 * are, and serialization leaves out an empty required list.
 */
package com.branerix.erpln.rest.apidoc.openapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A schema object: a JSON type with its format and restrictions, an object with properties, an
 * array with items, or a reference to a definition.
 */
public class Schema extends JsonElement {

	public Schema()
	{
	}

	/**
	 * @param rawJson the schema as JSON text, e.g. a fixed definition
	 */
	public Schema( String rawJson )
	{
		// Invalid text makes JSONValue.parse return null, so it fails the check below just as an
		// array or bare value such as "[1]" or "42" does.
		Object parsed = JSONValue.parse( rawJson );
		if ( !( parsed instanceof JSONObject ) )
		{
			throw new IllegalArgumentException( "Not a JSON object: " + rawJson );
		}
		for ( Object entry : ( (JSONObject)parsed ).entrySet() )
		{
			Map.Entry<?, ?> field = (Map.Entry<?, ?>)entry;
			// Fields are put directly rather than through set, so a null value in the text is
			// kept, and nested objects stay parsed maps rather than Schema instances.
			fields.put( String.valueOf( field.getKey() ), field.getValue() );
		}
	}

	public void setReference( String reference )
	{
		set( "$ref", reference );
	}

	public void setType( String type )
	{
		set( "type", type );
	}

	public void setFormat( String format )
	{
		set( "format", format );
	}

	public String getDescription()
	{
		return (String)fields.get( "description" );
	}

	public void setDescription( String description )
	{
		set( "description", description );
	}

	public void setDefault( String defaultValue )
	{
		set( "default", defaultValue );
	}

	@SuppressWarnings( "unchecked" )
	public Map<String, Schema> getProperties()
	{
		return (Map<String, Schema>)fields.get( "properties" );
	}

	public void setProperties( Map<String, Schema> properties )
	{
		set( "properties", properties );
	}

	public void addProperty( String name, Schema property )
	{
		// The properties map is created on the first call and reused after it, so properties are
		// written in the order they were added.
		child( "properties", new LinkedHashMap<String, Schema>() ).put( name, property );
	}

	public void setItems( Schema items )
	{
		set( "items", items );
	}

	@SuppressWarnings( "unchecked" )
	public List<String> getRequired()
	{
		return (List<String>)fields.get( "required" );
	}

	public void setRequired( List<String> required )
	{
		set( "required", required );
	}

	public void setEnum( List<String> values )
	{
		set( "enum", values );
	}

	public void setMaximum( Number maximum )
	{
		set( "maximum", maximum );
	}

	/**
	 * Only null removes a key, so false is still written as "exclusiveMaximum": false.
	 */
	public void setExclusiveMaximum( boolean exclusive )
	{
		set( "exclusiveMaximum", Boolean.valueOf( exclusive ) );
	}

	public void setMinimum( Number minimum )
	{
		set( "minimum", minimum );
	}

	public void setExclusiveMinimum( boolean exclusive )
	{
		set( "exclusiveMinimum", Boolean.valueOf( exclusive ) );
	}

	public void setMaxLength( int maxLength )
	{
		set( "maxLength", Integer.valueOf( maxLength ) );
	}

	public void setMinLength( int minLength )
	{
		set( "minLength", Integer.valueOf( minLength ) );
	}

	public void setPattern( String pattern )
	{
		set( "pattern", pattern );
	}

	/**
	 * The specification asks for at least one name in "required", so an empty list is left out.
	 */
	@Override
	public String toJSONString()
	{
		List<String> required = getRequired();
		// With no list or a non-empty one the fields are written unchanged. For an empty list a
		// copy without "required" is written, so the stored fields stay as they are.
		if ( required == null || !required.isEmpty() )
		{
			return super.toJSONString();
		}
		Map<String, Object> written = new LinkedHashMap<String, Object>( fields );
		written.remove( "required" );
		return JSONValue.toJSONString( written );
	}
}
