/*
 * Maps the attributes of an EventID element onto its CodedValueType and forbids child elements.
 * Each attribute is tested by local name against the coded-value names and written into
 * getValues(). It is then copied into the unknown-attribute map, so unrecognised attributes are
 * kept there instead of being rejected.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.EventIDType;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the EventID element.
 *
 */
public class EventIDTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        EventIDType cType = (EventIDType) xmlObject;
        
        // Both spellings fill the one code field; when both appear, whichever is processed later
        // overwrites the other.
        if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
        	cType.getValues().setCsd_code(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        }
        
        // Each of displayName and originalText writes both text fields, so processing
        // displayName="A" and then originalText="B" leaves "B" in both.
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
        // EventID carries only attributes, so any child element aborts unmarshalling with this
        // exception.
        throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to EventIDType");
    }   
    
}
