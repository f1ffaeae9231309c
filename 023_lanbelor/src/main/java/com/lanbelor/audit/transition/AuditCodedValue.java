package com.lanbelor.audit.transition;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLObject;

/**
 * An element of the audit message that holds a coded value in its attributes (csd-code,
 * codeSystemName, displayName, originalText), as AuditSourceTypeCodeType does.
 */
public interface AuditCodedValue extends XSString, SAMLObject, AttributeExtensibleXMLObject
{
	/**
	 * Set the coded value; its fields become the attributes of the element.
	 */
	void setValue(CodedValueType value);

	/**
	 * Holds the code, display name, original text and code system name.
	 */
	CodedValueType getValues();
}
