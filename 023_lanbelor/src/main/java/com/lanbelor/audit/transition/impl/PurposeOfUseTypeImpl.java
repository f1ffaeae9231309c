/*
 * Represents the PurposeOfUse element; it has no text, and its coded value is written as
 * attributes by AbstractCodedValueImpl.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.PurposeOfUseType;

/**
 * Implementation of {@link PurposeOfUseType}.
 */
public class PurposeOfUseTypeImpl extends AbstractCodedValueImpl implements PurposeOfUseType {

	public PurposeOfUseTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
