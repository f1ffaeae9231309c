/*
 * Holds the root AuditMessage element: one event identification, any number of active
 * participants, one audit source and any number of participant objects, plus the inherited
 * signature. Single children are swapped through prepareForAssignment, while the two lists are
 * XMLObjectChildrenList instances owned by this object. getOrderedChildren fixes the write order
 * no matter in which order the setters and adders were called.
 */
package com.lanbelor.audit.transition.impl;

import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.AttributeMap;
import org.opensaml.core.xml.util.XMLObjectChildrenList;
import org.opensaml.xmlsec.signature.AbstractSignableXMLObject;

/**
 * Implementation of {@link AuditMessageType}. The children are written in the order of the schema,
 * whatever order they were set in, followed by the signature.
 */
public class AuditMessageTypeImpl extends AbstractSignableXMLObject implements AuditMessageType {

	private EventIdentificationType eventIdentification;

	private final XMLObjectChildrenList<ActiveParticipantType> activeParticipants;

	private AuditSourceIdentificationType auditSourceIdentification;

	private final XMLObjectChildrenList<ParticipantObjectIdentificationType> participantObjectIdentifications;

	private final AttributeMap unknownAttributes;

	public AuditMessageTypeImpl(final String namespaceURI, final String elementLocalName, final String namespacePrefix) {
		super(namespaceURI, elementLocalName, namespacePrefix);
		// Both lists take this object as owner, so each child added to them gets this element as
		// its parent.
		activeParticipants = new XMLObjectChildrenList<>(this);
		participantObjectIdentifications = new XMLObjectChildrenList<>(this);
		unknownAttributes = new AttributeMap(this);
	}

	@Override
	public EventIdentificationType getEventIdentification() {
		return eventIdentification;
	}

	@Override
	public void setEventIdentification(EventIdentificationType newEventIdentification) {
		// prepareForAssignment releases the old child's parent link and adopts the new one;
		// passing null clears the element, and getOrderedChildren then leaves it out.
		eventIdentification = prepareForAssignment(eventIdentification, newEventIdentification);
	}

	@Override
	public List<ActiveParticipantType> getActiveParticipants() {
		return activeParticipants;
	}

	@Override
	public void setActiveParticipants(ActiveParticipantList newActiveParticipants) {
		// Clearing first makes this a replacement rather than an append; the entries are added
		// into the owned list, so later changes to the list passed in do not reach this message.
		activeParticipants.clear();
		activeParticipants.addAll(newActiveParticipants);
	}

	@Override
	public void addActiveParticipant(ActiveParticipantType activeParticipant) {
		activeParticipants.add(activeParticipant);
	}

	@Override
	public AuditSourceIdentificationType getAuditSourceIdentification() {
		return auditSourceIdentification;
	}

	@Override
	public void setAuditSourceIdentification(AuditSourceIdentificationType newAuditSourceIdentification) {
		auditSourceIdentification = prepareForAssignment(auditSourceIdentification, newAuditSourceIdentification);
	}

	@Override
	public List<ParticipantObjectIdentificationType> getParticipantObjectIdentifications() {
		return participantObjectIdentifications;
	}

	@Override
	public void setParticipantObjectIdentifications(ParticipantObjectIdentificationList newObjects) {
		// Same replace-by-clear as for the active participants; an empty list leaves the message
		// with no participant objects.
		participantObjectIdentifications.clear();
		participantObjectIdentifications.addAll(newObjects);
	}

	@Override
	public void addParticipantObjectIdentification(ParticipantObjectIdentificationType participantObject) {
		participantObjectIdentifications.add(participantObject);
	}

	/** {@inheritDoc} */
	@Override
	public AttributeMap getUnknownAttributes() {
		return unknownAttributes;
	}

	/** {@inheritDoc} */
	@Override
	public List<XMLObject> getOrderedChildren() {
		ArrayList<XMLObject> children = new ArrayList<>();
		// Children are emitted in schema order: EventIdentification, the ActiveParticipant
		// entries, AuditSourceIdentification, the ParticipantObjectIdentification entries, then
		// Signature. For example, an event, two participants, no audit source, one object and no
		// signature give the four children [event, p1, p2, object].
		if (eventIdentification != null) {
			children.add(eventIdentification);
		}
		children.addAll(activeParticipants);
		if (auditSourceIdentification != null) {
			children.add(auditSourceIdentification);
		}
		children.addAll(participantObjectIdentifications);
		// The signature comes after all audit content.
		if (getSignature() != null) {
			children.add(getSignature());
		}
		// A fresh unmodifiable copy is returned, so callers cannot reorder or change the live
		// children through it.
		return Collections.unmodifiableList(children);
	}
}
