/*
 * Represents the EventIdentification element, keeping its attributes and children in the
 * structures inherited from AbstractAuditObject.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.EventIdentificationType;

/**
 * Implementation of {@link EventIdentificationType}.
 */
public class EventIdentificationTypeImpl extends AbstractAuditObject implements EventIdentificationType {

	public EventIdentificationTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}

	/** {@inheritDoc} */
	@Override
	public void setEventActionCode(String code) {
		// Stored under the unqualified name EventActionCode; null removes the attribute, and the
		// value is not checked against any list of codes.
		setAttribute("EventActionCode", code);
	}
}
