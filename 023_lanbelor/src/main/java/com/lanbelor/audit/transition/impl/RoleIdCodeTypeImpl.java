/*
 * Represents the RoleIDCode element, taking coded value storage and attribute writing from
 * AbstractCodedValueImpl without adding anything.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.RoleIdCodeType;

/**
 * Implementation of {@link RoleIdCodeType}.
 */
public class RoleIdCodeTypeImpl extends AbstractCodedValueImpl implements RoleIdCodeType {

	public RoleIdCodeTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}
}
