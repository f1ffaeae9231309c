package com.lanbelor.audit.transition.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.AttributeMap;
import org.opensaml.core.xml.util.IndexedXMLObjectChildrenList;
import org.opensaml.saml.common.AbstractSAMLObject;

/**
 * Base of the audit message elements: the attributes are kept in the attribute map (the marshaller
 * writes them from there), the children in document order.
 */
public abstract class AbstractAuditObject extends AbstractSAMLObject
		implements AttributeExtensibleXMLObject, ElementExtensibleXMLObject {

	/** Child elements, in document order. */
	private final IndexedXMLObjectChildrenList<XMLObject> children;

	/** Attributes. */
	private final AttributeMap unknownAttributes;

	protected AbstractAuditObject(final String namespaceURI, final String elementLocalName,
			final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
		this.children = new IndexedXMLObjectChildrenList<>(this);
		this.unknownAttributes = new AttributeMap(this);
	}

	/** {@inheritDoc} */
	@Override
	public AttributeMap getUnknownAttributes() {
		return unknownAttributes;
	}

	/** {@inheritDoc} */
	@Override
	public List<XMLObject> getUnknownXMLObjects() {
		return children;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public List<XMLObject> getUnknownXMLObjects(QName typeOrName) {
		return (List<XMLObject>) children.subList(typeOrName);
	}

	/** {@inheritDoc} */
	@Override
	public List<XMLObject> getOrderedChildren() {
		return Collections.unmodifiableList(new ArrayList<>(children));
	}

	/**
	 * Sets an unqualified attribute; null removes it.
	 */
	protected void setAttribute(String name, String value) {
		if (value == null) {
			unknownAttributes.remove(new QName(name));
		} else {
			unknownAttributes.put(new QName(name), value);
		}
	}
}
