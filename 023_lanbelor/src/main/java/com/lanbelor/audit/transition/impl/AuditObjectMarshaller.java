package com.lanbelor.audit.transition.impl;

import java.util.Map;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.AttributeSupport;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.AbstractXMLObjectMarshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Marshaller of the audit message elements: writes the attribute map (entries without a value are
 * left out); the children are written by the base class.
 */
public class AuditObjectMarshaller extends AbstractXMLObjectMarshaller {

	/** {@inheritDoc} */
	@Override
	protected void marshallAttributes(XMLObject xmlObject, Element domElement) throws MarshallingException {
		for (Map.Entry<QName, String> entry : ((AttributeExtensibleXMLObject) xmlObject).getUnknownAttributes().entrySet()) {
			if (entry.getValue() != null) {
				Attr attribute = AttributeSupport.constructAttribute(domElement.getOwnerDocument(), entry.getKey());
				attribute.setValue(entry.getValue());
				domElement.setAttributeNodeNS(attribute);
			}
		}
	}
}
