package com.branerix.erpln.ir.connector.caching;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of properties.
 */
public class PropertyMap {

	/**
	 * Initial capacity only; the HashMap grows past ten entries.
	 */
	private static final int MAP_SIZE = 10;
	public Map<String, String> properties = new HashMap<String, String>(MAP_SIZE);

	/**
	 * Add a property to the map.
	 * 
	 * @param propertyName
	 *            property name
	 * @param propertyValue
	 *            property value
	 */
	protected void add(final String propertyName, final String propertyValue) {
		// Replaces any existing value; HashMap accepts null names and values.
		properties.put(propertyName, propertyValue);
	}

}
