/*
 * Builds an AuditMessage object from XML. The OpenSAML unmarshalling framework calls
 * processAttribute once for each attribute and processChildElement once for each child that has
 * already been unmarshalled, and this class routes both into the AuditMessageType parent. Every
 * attribute is copied as it stands into the parent's unknown-attribute map, with no name checks.
 * Children are dispatched by runtime type: single parts (event identification, audit source,
 * signature) go to setters, and repeatable parts (active participants, participant objects) go to
 * adders. Any other child is logged at debug level and dropped, so an unexpected child never makes
 * an AuditMessage fail to unmarshal.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.SignatureImpl;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the AuditMessage element.
 * 
 */
public class AuditMessageTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	
	/** Class logger. */
    public static final Logger logger = LogManager.getLogger(AuditMessageTypeUnmarshaller.class);

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
		AuditMessageType xType = (AuditMessageType) xmlObject;
		// Attributes are stored only in the generic map; none of them is turned into a typed field
		// of the message here.
		XMLObjectSupport.unmarshallToAttributeMap(xType.getUnknownAttributes(), attribute);
    }

	/** {@inheritDoc} */
    @Override
    protected void processChildElement(XMLObject parentXMLObject, XMLObject childXMLObject)
            throws UnmarshallingException {
		
		AuditMessageType cType = (AuditMessageType) parentXMLObject;
		// The first matching instanceof branch wins, so the order of these tests only matters for
		// a child that implements more than one of the tested types.
		if (childXMLObject instanceof EventIdentificationType) {
			EventIdentificationType value = (EventIdentificationType) childXMLObject;
			cType.setEventIdentification(value);
		} else if (childXMLObject instanceof ActiveParticipantType) {
			ActiveParticipantType value = (ActiveParticipantType) childXMLObject;
			cType.addActiveParticipant(value);
		} else if (childXMLObject instanceof AuditSourceIdentificationType) {
			AuditSourceIdentificationType value = (AuditSourceIdentificationType) childXMLObject;
			cType.setAuditSourceIdentification(value);
		} else if (childXMLObject instanceof ParticipantObjectIdentificationType) {
			ParticipantObjectIdentificationType value = (ParticipantObjectIdentificationType) childXMLObject;
			cType.addParticipantObjectIdentification(value);
		} else if (childXMLObject instanceof Signature) {
            cType.setSignature((org.opensaml.xmlsec.signature.Signature) childXMLObject);
		} else if(childXMLObject instanceof SignatureImpl){
			cType.setSignature((SignatureImpl) childXMLObject);
		}else {
			logger.debug("The type: " + childXMLObject.getClass().getName() + " is unknown to AuditMessage");
		}
    }
}
