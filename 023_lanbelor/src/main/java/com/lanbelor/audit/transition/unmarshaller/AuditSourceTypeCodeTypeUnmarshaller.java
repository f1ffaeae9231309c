/*
 * Reads AuditSourceTypeCode attributes into the object's CodedValueType and inherits text-content
 * handling from XSStringUnmarshaller. Each attribute is matched by local name and written straight
 * into getValues(), the same object that getCode() later reads. Unlike
 * AuditSourceTypeCodeTypeImpl.setValue(CodedValueType), this path fills the fields directly
 * instead of replacing the whole value.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.AuditSourceTypeCodeType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.impl.XSStringUnmarshaller;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for AuditSourceTypeCode; maps both "csd-code" and "code" attributes to the code value.
 * 
 *
 */
public class AuditSourceTypeCodeTypeUnmarshaller extends XSStringUnmarshaller{
	/** Class logger. */
    private static final Logger logger = LogManager.getLogger(AuditSourceIdentificationTypeUnmarshaller.class);

	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        AuditSourceTypeCodeType cType = (AuditSourceTypeCodeType) xmlObject;

    	// "csd-code" and "code" feed the same field, so if both are present the one processed last
    	// decides the code.
    	if(attribute.getLocalName().equals("csd-code") || attribute.getLocalName().equals("code")) {
    		cType.getValues().setCsd_code(attribute.getValue());
        }
    	if(attribute.getLocalName().equals("codeSystemName")) {
    		cType.getValues().setCodeSystemName(attribute.getValue());
        }
    	// displayName and originalText mirror each other: if displayName="A" is processed before
    	// originalText="B", both fields end as "B".
    	if(attribute.getLocalName().equals("displayName")) {
    		cType.getValues().setDisplayName(attribute.getValue());
    		cType.getValues().setOriginalText(attribute.getValue());
        }
    	if(attribute.getLocalName().equals("originalText")) {
    		cType.getValues().setOriginalText(attribute.getValue());
    		cType.getValues().setDisplayName(attribute.getValue());
        }
	    
        // Every attribute, matched or not, is also kept in the unknown-attribute map, and no name
        // is rejected.
        XMLObjectSupport.unmarshallToAttributeMap(cType.getUnknownAttributes(), attribute);
    }
    
    
}
