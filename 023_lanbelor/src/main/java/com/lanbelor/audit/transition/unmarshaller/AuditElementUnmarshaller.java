package com.lanbelor.audit.transition.unmarshaller;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the EventIdentification, ActiveParticipant and ParticipantObjectIdentification
 * elements: every attribute goes into the attribute map, every child into the element list in
 * document order (coded values through their own unmarshallers, anything else as xs:any).
 */
public class AuditElementUnmarshaller extends AbstractWSTrustObjectUnmarshaller {

	/** {@inheritDoc} */
	@Override
	protected void processAttribute(XMLObject xmlObject, Attr attribute) throws UnmarshallingException {
		XMLObjectSupport.unmarshallToAttributeMap(((AttributeExtensibleXMLObject) xmlObject).getUnknownAttributes(), attribute);
	}

	/** {@inheritDoc} */
	@Override
	protected void processChildElement(XMLObject parentXMLObject, XMLObject childXMLObject) throws UnmarshallingException {
		((ElementExtensibleXMLObject) parentXMLObject).getUnknownXMLObjects().add(childXMLObject);
	}
}
