package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.saml.common.SAMLObject;

/**
 * Interface for the AuditSourceIdentification element: the system that reports the event.
 * Its attributes are kept in the attribute map, its children in document order in the element
 * list.
 */
public interface AuditSourceIdentificationType extends SAMLObject, AttributeExtensibleXMLObject, ElementExtensibleXMLObject
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "AuditSourceIdentification";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);

	/**
	 * Holds the code system name, display name and original text given on this element.
	 */
	CodedValueType getValues();

	void setAuditEnterpriseSiteId(String auditEnterpriseSiteId);

	void setAuditSourceId(String auditSourceId);

	void addAuditSourceTypeCode(AuditSourceTypeCodeType auditSourceTypeCode);
}
