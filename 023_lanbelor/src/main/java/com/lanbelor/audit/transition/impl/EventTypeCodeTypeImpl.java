/*
 * Represents the EventTypeCode element; the coded value, its attributes and the empty element text
 * are handled entirely by AbstractCodedValueImpl.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.EventTypeCodeType;

/**
 * Implementation of {@link EventTypeCodeType}.
 */
public class EventTypeCodeTypeImpl extends AbstractCodedValueImpl implements EventTypeCodeType {

	public EventTypeCodeTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
