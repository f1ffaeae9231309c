/*
 * Represents the ActiveParticipant element with no fields of its own; its attributes and children
 * live in the attribute map and ordered child list inherited from AbstractAuditObject.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.ActiveParticipantType;

/**
 * Implementation of {@link ActiveParticipantType}.
 */
public class ActiveParticipantTypeImpl extends AbstractAuditObject implements ActiveParticipantType {

	public ActiveParticipantTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
