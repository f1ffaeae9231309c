/*
 * Represents the EventID element; its coded value, attribute writing and empty text all come from
 * AbstractCodedValueImpl.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.EventIDType;

/**
 * Implementation of {@link EventIDType}.
 */
public class EventIDTypeImpl extends AbstractCodedValueImpl implements EventIDType {

	public EventIDTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
