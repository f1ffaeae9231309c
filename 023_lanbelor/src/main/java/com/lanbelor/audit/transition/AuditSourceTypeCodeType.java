package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLObject;

/**
 * Interface for the AuditSourceTypeCode element, holding a coded value.
 *
 */
public interface AuditSourceTypeCodeType extends XSString, SAMLObject, AttributeExtensibleXMLObject
{
	/** Element local name. */
    public final static String DEFAULT_ELEMENT_LOCAL_NAME = "AuditSourceTypeCode";
    
    /** Element name. */
    public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
        
    /** Default type name. */
    public final static String TYPE_LOCAL_NAME = "AuditSourceTypeCodeType";
    
    /** Type. */
    public final static QName TYPE_NAME = new QName(TYPE_LOCAL_NAME);

	
	/**
	 * Set the coded value.
     * 
     */
    void setValue(CodedValueType value);
    
	/**
	 * Set the code value
     * 
     */
    default void setCode(String code){
    	// The code is kept in the object returned by getValues(), not in the element text, so an
    	// implementation must return a non-null object there before this default method is called.
    	getValues().setCsd_code(code);
    }
    
    /**
     * Get the code value
     * 
     * @return the code value
     */
    default String getCode(){
    	return getValues().getCsd_code();
    }
    
    
    
    /**
     * Holds the code, display name, original text and code system name. The code accessors above
     * read and write through it.
     */
    CodedValueType getValues();
}
