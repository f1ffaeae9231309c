package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditCodedValue;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.RoleIdCodeType;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.util.XMLObjectSupport;

/**
 * Base of the DICOM (PS3.15 A.5) audit messages: each subclass builds its message in its
 * constructor from the protected parts made here and hands it to setAuditMessageBuilt.
 */
public abstract class Audit {

	/** Role of a human requestor for whom no role was given. */
	public static CodedValueType USER = new CodedValueType("USER", "local", "User", "User");

	/** Event action code of an audit that sets none (Execute). */
	private static final String DEFAULT_EVENT_ACTION = "E";

	static {
		// The builders of the audit elements come from OpenSAML's provider registry; start it if no
		// one has yet.
		if (ConfigurationService.get(XMLObjectProviderRegistry.class) == null) {
			try {
				InitializationService.initialize();
			} catch (InitializationException e) {
				throw new IllegalStateException("Unable to initialize OpenSAML", e);
			}
		}
	}

	private AuditMessageType auditMessage;

	/**
	 * @return the audit message built by the constructor.
	 */
	public AuditMessageType getAuditMessageBuilt() {
		return auditMessage;
	}

	protected void setAuditMessageBuilt(AuditMessageType auditMessage) {
		this.auditMessage = auditMessage;
	}

	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(QName name) {
		return (T) XMLObjectSupport.buildXMLObject(name);
	}

	private static <T extends AuditCodedValue> T coded(QName name, CodedValueType value) {
		T element = build(name);
		element.setValue(value);
		return element;
	}

	protected AuditMessageType createAudit() {
		return build(AuditMessageType.DEFAULT_ELEMENT_NAME);
	}

	/**
	 * The event with action code E, the current time, the outcome, its DICOM event ID and its IHE
	 * transaction as event type.
	 */
	protected EventIdentificationType createEvent(int outcome, String eventIdCode, String eventIdText,
			String eventTypeCode, String eventTypeText) {
		EventIdentificationType event = build(EventIdentificationType.DEFAULT_ELEMENT_NAME);
		event.setEventActionCode(DEFAULT_EVENT_ACTION);
		putAttribute(event.getUnknownAttributes(), "EventDateTime", Instant.now().toString());
		putAttribute(event.getUnknownAttributes(), "EventOutcomeIndicator", String.valueOf(outcome));
		event.getUnknownXMLObjects().add(coded(EventIDType.DEFAULT_ELEMENT_NAME,
				new CodedValueType(eventIdCode, "DCM", null, eventIdText)));
		event.getUnknownXMLObjects().add(coded(EventTypeCodeType.DEFAULT_ELEMENT_NAME,
				new CodedValueType(eventTypeCode, "IHE Transactions", null, eventTypeText)));
		return event;
	}

	protected ActiveParticipantType createActiveParticipant(LinkedList<CodedValueType> roleIds, boolean isIp,
			String napId, String altUserId, boolean userIsRequestor, String userId) {
		return createActiveParticipant(roleIds, isIp, napId, altUserId, userIsRequestor, userId, null);
	}

	/**
	 * A participant with its role codes. The network access point type is 2 (IP address) if isIp,
	 * else 1 (machine name); both are left out without a network access point.
	 */
	protected ActiveParticipantType createActiveParticipant(LinkedList<CodedValueType> roleIds, boolean isIp,
			String napId, String altUserId, boolean userIsRequestor, String userId, String userName) {
		ActiveParticipantType participant = build(ActiveParticipantType.DEFAULT_ELEMENT_NAME);
		putAttribute(participant.getUnknownAttributes(), "UserID", userId);
		putAttribute(participant.getUnknownAttributes(), "AlternativeUserID", altUserId);
		putAttribute(participant.getUnknownAttributes(), "UserName", userName);
		putAttribute(participant.getUnknownAttributes(), "UserIsRequestor", String.valueOf(userIsRequestor));
		if (napId != null) {
			putAttribute(participant.getUnknownAttributes(), "NetworkAccessPointID", napId);
			putAttribute(participant.getUnknownAttributes(), "NetworkAccessPointTypeCode", isIp ? "2" : "1");
		}
		for (CodedValueType roleId : roleIds) {
			participant.getUnknownXMLObjects().add(coded(RoleIdCodeType.DEFAULT_ELEMENT_NAME, roleId));
		}
		return participant;
	}

	/**
	 * The audit source with its ID and one source type code (the code and its text).
	 */
	protected AuditSourceIdentificationType createAuditSourceIdentification(String auditSourceID, String sourceIdCode,
			String auditSourceType) {
		AuditSourceIdentificationType source = build(AuditSourceIdentificationType.DEFAULT_ELEMENT_NAME);
		source.setAuditSourceId(auditSourceID);
		AuditSourceTypeCodeType typeCode = build(AuditSourceTypeCodeType.DEFAULT_ELEMENT_NAME);
		typeCode.setValue(new CodedValueType(sourceIdCode, "DCM", null, auditSourceType));
		source.addAuditSourceTypeCode(typeCode);
		return source;
	}

	/**
	 * A participant object with its ID type code, then its query (already Base64) if given, then one
	 * detail per map entry (type and Base64 value).
	 */
	protected ParticipantObjectIdentificationType createParticipantObjectIdentification(String id, int typeCode,
			int typeCodeRole, int dataLifeCycle, String sensitivity, CodedValueType idTypeCode, String queryBase64,
			HashMap<String, String> details) {
		ParticipantObjectIdentificationType object = build(ParticipantObjectIdentificationType.DEFAULT_ELEMENT_NAME);
		putAttribute(object.getUnknownAttributes(), "ParticipantObjectID", id);
		putAttribute(object.getUnknownAttributes(), "ParticipantObjectTypeCode", String.valueOf(typeCode));
		putAttribute(object.getUnknownAttributes(), "ParticipantObjectTypeCodeRole", String.valueOf(typeCodeRole));
		putAttribute(object.getUnknownAttributes(), "ParticipantObjectDataLifeCycle", String.valueOf(dataLifeCycle));
		putAttribute(object.getUnknownAttributes(), "ParticipantObjectSensitivity", sensitivity);
		object.getUnknownXMLObjects().add(coded(ParticipantObjectIDTypeCodeType.DEFAULT_ELEMENT_NAME, idTypeCode));
		XSAnyBuilder anyBuilder = new XSAnyBuilder();
		if (queryBase64 != null) {
			XSAny query = anyBuilder.buildObject(new QName("ParticipantObjectQuery"));
			query.setTextContent(queryBase64);
			object.getUnknownXMLObjects().add(query);
		}
		if (details != null) {
			for (Map.Entry<String, String> detail : details.entrySet()) {
				XSAny element = anyBuilder.buildObject(new QName("ParticipantObjectDetail"));
				putAttribute(element.getUnknownAttributes(), "type", detail.getKey());
				putAttribute(element.getUnknownAttributes(), "value", detail.getValue());
				object.getUnknownXMLObjects().add(element);
			}
		}
		return object;
	}

	private static void putAttribute(Map<QName, String> attributes, String name, String value) {
		if (value != null) {
			attributes.put(new QName(name), value);
		}
	}
}
