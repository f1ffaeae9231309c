/*
 * Unmarshals AuditSourceIdentification elements against a fixed list of attribute names.
 * processAttribute copies the three descriptive coded-value attributes into the object's
 * CodedValueType and the site and source IDs into their own fields. It tolerates "code" with a
 * warning and rejects every other name with an UnmarshallingException, which stops unmarshalling
 * of the element. Each accepted attribute is then also kept in the unknown-attribute map.
 * processChildElement accepts only AuditSourceTypeCode children and throws for anything else.
 */
package com.lanbelor.audit.transition.unmarshaller;

import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.soap.wstrust.impl.AbstractWSTrustObjectUnmarshaller;
import org.w3c.dom.Attr;

/**
 * Unmarshaller for the AuditSourceIdentification element.
 * 
 */
public class AuditSourceIdentificationTypeUnmarshaller extends AbstractWSTrustObjectUnmarshaller{

	/* Class Logger. */
	private static final Logger logger = LogManager.getLogger(AuditSourceIdentificationTypeUnmarshaller.class);


	/** {@inheritDoc} */
    @Override
    protected void processAttribute(XMLObject xmlObject, Attr attribute)
            throws UnmarshallingException {
        AuditSourceIdentificationType cType = (AuditSourceIdentificationType) xmlObject;
        
         // Matching uses the local name only, so a prefixed x:displayName is handled like
         // displayName. Names are case-sensitive, and "csd-code" is not in this list, so it falls
         // through to the exception.
         if(attribute.getLocalName().equals("codeSystemName")) {
        	cType.getValues().setCodeSystemName(attribute.getValue());
        } else if(attribute.getLocalName().equals("displayName")) {
        	cType.getValues().setDisplayName(attribute.getValue());
        } else if(attribute.getLocalName().equals("originalText")) {
        	cType.getValues().setOriginalText(attribute.getValue());
        } else if(attribute.getLocalName().equals("AuditEnterpriseSiteID")) {
        	cType.setAuditEnterpriseSiteId(attribute.getValue());
        } else if(attribute.getLocalName().equals("AuditSourceID")) {
        	cType.setAuditSourceId(attribute.getValue());
        } else if(attribute.getLocalName().equals("code")) {
        	// Obsolete "code" attribute is tolerated, only logged
        	logger.warn("Found an obsolete audit with wrong \"code\" attribute in t AuditSourceIdentification");
        } else {
        	// Any other attribute aborts unmarshalling with an UnmarshallingException.
        	throw new UnmarshallingException("Unknown attribute: " + attribute.getLocalName());
        }
        
        // Reached only when nothing above threw, so the map holds exactly the accepted attributes,
        // including a tolerated "code", with their raw XML values.
        XMLObjectSupport.unmarshallToAttributeMap(cType.getUnknownAttributes(), attribute);
    }
    

	/** {@inheritDoc} */
    @Override
    protected void processChildElement(XMLObject parentXMLObject, XMLObject childXMLObject)
            throws UnmarshallingException {
        AuditSourceIdentificationType cType = (AuditSourceIdentificationType) parentXMLObject;
        if (childXMLObject instanceof AuditSourceTypeCodeType) {
            AuditSourceTypeCodeType value = (AuditSourceTypeCodeType) childXMLObject;
            // Each AuditSourceTypeCode child is added rather than set, so several codes accumulate
            // in the order the framework delivers them.
            cType.addAuditSourceTypeCode(value);
        } else {
            throw new UnmarshallingException("The type: " + childXMLObject.getClass().getName() + " is unknown to AuditSourceIdentificationType");
        }
    }
    
}
