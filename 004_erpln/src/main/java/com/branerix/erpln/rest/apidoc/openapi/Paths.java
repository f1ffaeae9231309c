package com.branerix.erpln.rest.apidoc.openapi;

/**
 * The paths of a specification, each with its path item.
 */
public class Paths extends NamedElements<PathItem> {

	Paths()
	{
	}

	public void addItem( String path, PathItem item )
	{
		add( path, item );
	}
}
