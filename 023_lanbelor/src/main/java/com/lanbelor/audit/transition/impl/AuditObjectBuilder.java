/*
 * Creates the implementation object for an audit message element from its local name alone; the
 * namespace URI and prefix are passed through unchanged to the constructor. One builder serves
 * every element, so supporting a new element means adding a case here.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.MediaTypeType;
import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.PurposeOfUseType;
import com.lanbelor.audit.transition.RoleIdCodeType;

import org.opensaml.core.xml.AbstractXMLObjectBuilder;
import org.opensaml.core.xml.XMLObject;

/**
 * Builder of the audit message elements, registered for each of them in audit-transition-config.xml;
 * the element's local name selects the implementation.
 */
public class AuditObjectBuilder extends AbstractXMLObjectBuilder<XMLObject> {

	/** {@inheritDoc} */
	@Override
	public XMLObject buildObject(String namespaceURI, String localName, String namespacePrefix) {
		// The match is on the exact, case-sensitive local name and the namespace is not consulted,
		// so RoleIDCode yields RoleIdCodeTypeImpl in any namespace; a null local name makes the
		// switch throw NullPointerException.
		switch (localName) {
		case AuditMessageType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new AuditMessageTypeImpl(namespaceURI, localName, namespacePrefix);
		case EventIdentificationType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new EventIdentificationTypeImpl(namespaceURI, localName, namespacePrefix);
		case EventIDType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new EventIDTypeImpl(namespaceURI, localName, namespacePrefix);
		case EventTypeCodeType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new EventTypeCodeTypeImpl(namespaceURI, localName, namespacePrefix);
		case PurposeOfUseType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new PurposeOfUseTypeImpl(namespaceURI, localName, namespacePrefix);
		case ActiveParticipantType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new ActiveParticipantTypeImpl(namespaceURI, localName, namespacePrefix);
		case RoleIdCodeType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new RoleIdCodeTypeImpl(namespaceURI, localName, namespacePrefix);
		case MediaTypeType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new MediaTypeTypeImpl(namespaceURI, localName, namespacePrefix);
		case AuditSourceIdentificationType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new AuditSourceIdentificationTypeImpl(namespaceURI, localName, namespacePrefix);
		case AuditSourceTypeCodeType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new AuditSourceTypeCodeTypeImpl(namespaceURI, localName, namespacePrefix);
		case ParticipantObjectIdentificationType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new ParticipantObjectIdentificationTypeImpl(namespaceURI, localName, namespacePrefix);
		case ParticipantObjectIDTypeCodeType.DEFAULT_ELEMENT_LOCAL_NAME:
			return new ParticipantObjectIDTypeCodeTypeImpl(namespaceURI, localName, namespacePrefix);
		// Any other name, including one differing only in case such as eventid, ends here with
		// IllegalArgumentException instead of a generic object, so an element without a case fails
		// at build time.
		default:
			throw new IllegalArgumentException("Not an audit message element: " + localName);
		}
	}
}
