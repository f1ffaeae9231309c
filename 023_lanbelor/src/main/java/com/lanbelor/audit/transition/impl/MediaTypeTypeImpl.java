/*
 * Represents the MediaType element, with the coded value and its attribute writing inherited
 * unchanged from AbstractCodedValueImpl.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.MediaTypeType;

/**
 * Implementation of {@link MediaTypeType}.
 */
public class MediaTypeTypeImpl extends AbstractCodedValueImpl implements MediaTypeType {

	public MediaTypeTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
