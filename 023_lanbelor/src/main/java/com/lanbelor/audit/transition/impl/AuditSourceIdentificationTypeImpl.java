/*
 * Represents the AuditSourceIdentification element, writing its identifiers as attributes through
 * setAttribute and adding its type codes as children in the order given.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;

/**
 * Implementation of {@link AuditSourceIdentificationType}.
 */
public class AuditSourceIdentificationTypeImpl extends AbstractAuditObject implements AuditSourceIdentificationType {

	/**
	 * Created once and never replaced, so callers fill it through getValues; this class does not
	 * copy its fields into the attribute map.
	 */
	private final CodedValueType values = new CodedValueType();

	public AuditSourceIdentificationTypeImpl(final String namespaceURI, final String elementLocalName,
			final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
	}

	/** {@inheritDoc} */
	@Override
	public CodedValueType getValues() {
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void setAuditEnterpriseSiteId(String auditEnterpriseSiteId) {
		// A null argument removes the attribute instead of writing an empty one.
		setAttribute("AuditEnterpriseSiteID", auditEnterpriseSiteId);
	}

	/** {@inheritDoc} */
	@Override
	public void setAuditSourceId(String auditSourceId) {
		setAttribute("AuditSourceID", auditSourceId);
	}

	/** {@inheritDoc} */
	@Override
	public void addAuditSourceTypeCode(AuditSourceTypeCodeType auditSourceTypeCode) {
		// Appended after any existing children, so the codes keep the order of the calls.
		getUnknownXMLObjects().add(auditSourceTypeCode);
	}
}
