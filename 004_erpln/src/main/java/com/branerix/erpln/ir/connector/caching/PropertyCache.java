package com.branerix.erpln.ir.connector.caching;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Cache for properties related to one datafile.
 * 
 */
public class PropertyCache {
	// Creates a new instance of logger specifically for this class
	private static Logger logger = ESAPI.getLogger(PropertyCache.class);

	/**
	 * Package-private and mutable; getProperties hands out this same map, so callers read and
	 * change the live values.
	 */
	PropertyMap properties = new PropertyMap();

	/**
	 * Add a property.
	 * 
	 * @param propertyName
	 *            the name of the property
	 * @param propertyValue
	 *            the value of the property
	 */
	public void addProperty(final String propertyName, final String propertyValue) {
		// A second add with the same name replaces the earlier value.
		properties.add(propertyName, propertyValue);
		if (logger.isDebugEnabled()) {
			logger.debug(Logger.EVENT_SUCCESS, "Property '" + propertyName + "' added with value '" + propertyValue
					+ "'");
		}
	}

	/**
	 * Get properties of the data file.
	 * 
	 * @return PropertyMap with properties.
	 */
	public PropertyMap getProperties() {
		return properties;
	}

}
