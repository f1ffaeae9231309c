/*
 * Fills the CodedValueType of an EventTypeCode element from its attributes and refuses all child
 * elements. Recognised names (code, csd-code, codeSystemName, displayName, originalText) update
 * getValues(). Every attribute, recognised or not, is then copied into the unknown-attribute map,
 * so no attribute name causes a failure.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.EventTypeCodeType;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the EventTypeCode element.
 *
 */
public class EventTypeCodeTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        EventTypeCodeType cType = (EventTypeCodeType) xmlObject;
        
        // Either spelling sets the code; with both present, the value processed last is kept.
        if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
        	cType.getValues().setCsd_code(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        }
        
        // Setting displayName also sets originalText (and the reverse below), so the two stay
        // equal and the last of them processed wins; for displayName="X" then originalText="Y",
        // both read "Y".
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
        // Any nested element is treated as invalid for EventTypeCode and stops unmarshalling.
        throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to EventTypeCodeType");
    }   
    
}
