package com.lanbelor.audit.transition;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AttributeExtensibleXMLObject;
import org.opensaml.xmlsec.signature.SignableXMLObject;

/**
 * Interface for the AuditMessage element (DICOM PS3.15 A.5, RFC 3881): the event, its active
 * participants, the audit source and the participant objects, optionally signed.
 */
public interface AuditMessageType extends SignableXMLObject, AttributeExtensibleXMLObject
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "AuditMessage";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);

	EventIdentificationType getEventIdentification();

	void setEventIdentification(EventIdentificationType eventIdentification);

	List<ActiveParticipantType> getActiveParticipants();

	/**
	 * Replaces the active participants with those of the list.
	 */
	void setActiveParticipants(ActiveParticipantList activeParticipants);

	void addActiveParticipant(ActiveParticipantType activeParticipant);

	AuditSourceIdentificationType getAuditSourceIdentification();

	void setAuditSourceIdentification(AuditSourceIdentificationType auditSourceIdentification);

	List<ParticipantObjectIdentificationType> getParticipantObjectIdentifications();

	/**
	 * Replaces the participant objects with those of the list.
	 */
	void setParticipantObjectIdentifications(ParticipantObjectIdentificationList participantObjectIdentifications);

	void addParticipantObjectIdentification(ParticipantObjectIdentificationType participantObjectIdentification);
}
