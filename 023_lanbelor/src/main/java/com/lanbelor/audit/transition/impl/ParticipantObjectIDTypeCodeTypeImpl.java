/*
 * Represents the ParticipantObjectIDTypeCode element; the inherited setValue writes csd-code,
 * codeSystemName, displayName and originalText as attributes.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;

/**
 * Implementation of {@link ParticipantObjectIDTypeCodeType}.
 */
public class ParticipantObjectIDTypeCodeTypeImpl extends AbstractCodedValueImpl implements ParticipantObjectIDTypeCodeType {

	public ParticipantObjectIDTypeCodeTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
