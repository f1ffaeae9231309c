/*
 * Copies the attributes of a PurposeOfUse element into its CodedValueType and rejects children.
 * Each attribute's local name is compared with the coded-value names, and matches update
 * getValues(). The attribute is then stored in the unknown-attribute map too, so unfamiliar
 * attribute names pass through without error.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.PurposeOfUseType;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the PurposeOfUse element.
 *
 */
public class PurposeOfUseUnmarshaller extends AbstractWSTrustObjectUnmarshaller{
	

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        PurposeOfUseType cType = (PurposeOfUseType) xmlObject;
        
        // "csd-code" and "code" are two spellings of one field; when both are given, the one
        // processed later takes effect.
        if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
        	cType.getValues().setCsd_code(attribute.getValue());
        }
        
        if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        }
        
        // Each text attribute fills both displayName and originalText, so with displayName="S"
        // then originalText="T", both end up "T".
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
        // PurposeOfUse accepts no nested elements; any child raises this exception.
        throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to PurposeOfUseType");
    }   
    
}
