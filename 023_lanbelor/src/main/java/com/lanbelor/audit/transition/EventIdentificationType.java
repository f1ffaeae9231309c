package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.saml.common.SAMLObject;

/**
 * Interface for the EventIdentification element: what happened, when and with which outcome.
 * Its attributes are kept in the attribute map, its children in document order in the element
 * list.
 */
public interface EventIdentificationType extends SAMLObject, AttributeExtensibleXMLObject, ElementExtensibleXMLObject
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "EventIdentification";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);

	/**
	 * Set the action code (C, R, U, D or E).
	 */
	void setEventActionCode(String code);
}
