package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.AuditCodedValue;
import com.lanbelor.audit.transition.CodedValueType;

/**
 * Base of the elements holding a coded value. The value is created here so the unmarshallers can
 * fill it through getValues(); setValue also writes its fields as the element's attributes.
 */
public abstract class AbstractCodedValueImpl extends AbstractAuditObject implements AuditCodedValue {

	private CodedValueType values;

	protected AbstractCodedValueImpl(final String namespaceURI, final String elementLocalName,
			final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
		this.values = new CodedValueType();
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(CodedValueType newValues) {
		this.values = prepareForAssignment(this.values, newValues);
		setAttribute("csd-code", newValues.getCsd_code());
		setAttribute("codeSystemName", newValues.getCodeSystemName());
		setAttribute("displayName", newValues.getDisplayName());
		setAttribute("originalText", newValues.getOriginalText());
	}

	/** {@inheritDoc} */
	@Override
	public CodedValueType getValues() {
		return values;
	}

	/** The coded value has no element text. */
	@Override
	public void setValue(String newValue) {
	}

	/** The coded value has no element text. */
	@Override
	public String getValue() {
		return null;
	}
}
