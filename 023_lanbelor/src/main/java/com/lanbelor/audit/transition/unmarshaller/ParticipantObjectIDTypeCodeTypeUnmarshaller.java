/*
 * Populates the CodedValueType of a ParticipantObjectIDTypeCode element from its attributes and
 * refuses child elements. Attribute local names are checked one by one against the coded-value
 * names, and matches are written through getValues(). Each attribute is also copied into the
 * unknown-attribute map afterwards, so unmatched names are kept rather than rejected, and the
 * element keeps all its raw attributes.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the ParticipantObjectIDTypeCode element.
 *
 */
public class ParticipantObjectIDTypeCodeTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        ParticipantObjectIDTypeCodeType cType = (ParticipantObjectIDTypeCodeType) xmlObject;
        
        // Both the "csd-code" and the plain "code" spelling set the code; when both exist, the
        // last one processed determines the value.
        if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
        	cType.getValues().setCsd_code(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        }
        
        // displayName and originalText both write both fields, so the last of the two processed
        // decides both; for displayName="M" then originalText="N", each ends as "N".
        if(attribute.getLocalName().equals("displayName")) {
        	cType.getValues().setDisplayName(attribute.getValue());
        	cType.getValues().setOriginalText(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("originalText")) {
        	cType.getValues().setOriginalText(attribute.getValue());
        	cType.getValues().setDisplayName(attribute.getValue());
        }
        XMLObjectSupport.unmarshallToAttributeMap(cType.getUnknownAttributes(), attribute);
        
    }

    
	/** {@inheritDoc} */
    @Override
    protected void processChildElement(XMLObject parentXMLObject, XMLObject childXMLObject)
            throws UnmarshallingException {
        // ParticipantObjectIDTypeCode has no child elements here, so any child aborts
        // unmarshalling.
        throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to ParticipantObjectIDTypeCodeType");
    }   
    
}
