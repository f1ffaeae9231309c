package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.AttributeMap;
import org.opensaml.core.xml.util.IndexedXMLObjectChildrenList;
import org.opensaml.saml.common.AbstractSAMLObject;

/**
 * A class bundling the code value and all attributes.
 *
 */
public class AuditSourceTypeCodeTypeImpl extends AbstractSAMLObject implements AuditSourceTypeCodeType
{
    
    /** Child element list. */
    private IndexedXMLObjectChildrenList<XMLObject> unknownChildren;
    
    /** Unknown attributes. */
    private AttributeMap unknownAttributes;

	/**
	 * Created in the constructor so the unmarshallers can fill its fields through getValues()
	 * before setValue is ever called.
	 */
	private CodedValueType values;
	

    /**
     * Constructor.
     * @param namespaceURI the namespace the element is in
     * @param elementLocalName the local name of the XML element this Object represents
     * @param namespacePrefix the prefix for the given namespace
     */
    public AuditSourceTypeCodeTypeImpl(final String namespaceURI,
            final String elementLocalName,
            final String namespacePrefix) {
        super(namespaceURI, elementLocalName, namespacePrefix);
        this.unknownChildren = new IndexedXMLObjectChildrenList<>(this);
        this.unknownAttributes = new AttributeMap(this);
        this.values = new CodedValueType();
    }
    

    /** {@inheritDoc} */
    @Override
    public AttributeMap getUnknownAttributes() {
        return this.unknownAttributes;
    }
    
    /** {@inheritDoc} */
    @Override
    public List<XMLObject> getOrderedChildren() {
        // Only unknown children are returned. The coded value is carried as attributes of this
        // element, never as a child element.
        ArrayList<XMLObject> children = new ArrayList<>();
        children.addAll(this.unknownChildren);
        return Collections.unmodifiableList(children);
    }
    
    /** {@inheritDoc} */
    public void setValue(CodedValueType values) {
    	// prepareForAssignment detaches the old value and marks the cached DOM for re-marshalling.
    	// The attribute map is refreshed next so the marshalled attributes match the new value.
    	this.values = prepareForAssignment(this.values, values);

        // The keys are unqualified names, so these attributes are written without a namespace.
        unknownAttributes.put(new QName("csd-code"), values.getCsd_code());
        unknownAttributes.put(new QName("displayName"), values.getDisplayName());
        unknownAttributes.put(new QName("originalText"), values.getOriginalText());
		unknownAttributes.put(new QName("codeSystemName"), values.getCodeSystemName());
    }

    @Override
	public CodedValueType getValues() {
		return values;
	}
    
    @Override
    public void setValue(String newValue) {
    	//	Do nothing
    }
    
    @Override
    public String getValue() {
    	return null;
    }

}
