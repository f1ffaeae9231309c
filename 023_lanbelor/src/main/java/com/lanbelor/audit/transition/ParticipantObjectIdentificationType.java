package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.saml.common.SAMLObject;

/**
 * Interface for the ParticipantObjectIdentification element: an object the event touched.
 * Its attributes are kept in the attribute map, its children in document order in the element
 * list.
 */
public interface ParticipantObjectIdentificationType extends SAMLObject, AttributeExtensibleXMLObject, ElementExtensibleXMLObject
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ParticipantObjectIdentification";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
