package com.branerix.erpln.rest.apidoc.openapi;

import java.util.Collections;

/**
 * The security schemes that together authorize a call; each is named with an empty scope list.
 */
public class SecurityRequirement extends JsonElement {

	public void addScheme( String name )
	{
		set( name, Collections.emptyList() );
	}
}
