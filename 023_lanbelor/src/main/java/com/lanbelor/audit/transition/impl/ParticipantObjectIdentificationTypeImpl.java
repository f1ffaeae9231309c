/*
 * Represents the ParticipantObjectIdentification element with no fields of its own; every
 * attribute and child element is held in the attribute map and ordered child list inherited from
 * AbstractAuditObject.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

/**
 * Implementation of {@link ParticipantObjectIdentificationType}.
 */
public class ParticipantObjectIdentificationTypeImpl extends AbstractAuditObject implements ParticipantObjectIdentificationType {

	public ParticipantObjectIdentificationTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
