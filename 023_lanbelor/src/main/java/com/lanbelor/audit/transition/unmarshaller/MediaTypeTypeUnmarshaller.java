/*
 * Turns the attributes of a MediaType element into fields of its CodedValueType and rejects any
 * nested element. Each attribute's local name selects which coded-value field to write through
 * getValues(). Afterwards the raw attribute is added to the unknown-attribute map, which therefore
 * also keeps names this method does not recognise.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.MediaTypeType;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the MediaType element.
 *
 */
public class MediaTypeTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        MediaTypeType cType = (MediaTypeType) xmlObject;
        
        // "csd-code" and "code" are treated as the same attribute; if both occur, the later one
        // processed overwrites the earlier.
        if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
        	cType.getValues().setCsd_code(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        }
        
        // The two text fields are kept identical: displayName="P" followed by originalText="Q"
        // ends with both fields holding "Q".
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
        // MediaType is expected to have no children, so receiving one raises an
        // UnmarshallingException.
        throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to MediaTypeType");
    }   
    
}
