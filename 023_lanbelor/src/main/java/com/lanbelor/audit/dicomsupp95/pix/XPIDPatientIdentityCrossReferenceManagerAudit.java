/*
 * Builds an audit message for a patient identity link change notification (event code 110110,
 * ITI-64), recorded with action code U. Its inputs are an outcome, source, destination and
 * optional human requestor, audit source details, and up to four patient identifiers. A Builder
 * gathers the values, and build hands them to the constructor. The constructor adds the
 * participants in the order source, requestor, destination, then the audit source and the patient
 * objects, and stores the result through setAuditMessageBuilt. Each patient object carries the
 * Base64 message id plus a Base64 label naming its identifier kind, produced by
 * getParticipantObjectDetail.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.xml.security.utils.Base64;

public class XPIDPatientIdentityCrossReferenceManagerAudit extends Audit {

    /**
     * Outcome, destination and source are fixed in the constructor, and every other value comes
     * from a chained setter and stays null if never set. humanRequestor and donorPatientId may
     * stay null because the audit constructor checks them. newPatient is dereferenced there, so
     * leaving it unset makes build throw NullPointerException.
     */
    public static class Builder {

		public synchronized Builder setAuditSourceID(String auditSourceID) {
			this.auditSourceID = auditSourceID;
			return this;
		}

		public synchronized Builder setSourceIdCode(String sourceIdCode) {
			this.sourceIdCode = sourceIdCode;
			return this;
		}

		public synchronized Builder setAuditSourceType(String auditSourceType) {
			this.auditSourceType = auditSourceType;
			return this;
		}

		public synchronized Builder setHumanRequestor(ActiveParticipant humanRequestor) {
			this.humanRequestor = humanRequestor;
			return this;
		}

		public synchronized Builder setMessageIdObject(byte[] messageIdObject) {
			this.messageIdObject = messageIdObject;
			return this;
		}

		public synchronized Builder setSourcePatient(String sourcePatient) {
			this.sourcePatient = sourcePatient;
			return this;
		}

		public synchronized Builder setDonorPatientId(String donorPatientId) {
			this.donorPatientId = donorPatientId;
			return this;
		}

		public synchronized Builder setNewPatient(String newPatient) {
			this.newPatient = newPatient;
			return this;
		}

		public synchronized Builder setPreviousPatient(String previousPatient) {
			this.previousPatient = previousPatient;
			return this;
		}

		public XPIDPatientIdentityCrossReferenceManagerAudit build() throws AuditException {
			return new XPIDPatientIdentityCrossReferenceManagerAudit(eventOutcome, auditSourceID, sourceIdCode, auditSourceType, source, destination, humanRequestor, messageIdObject, sourcePatient, donorPatientId, newPatient, previousPatient);
		}

		public Builder(int outcome, ActiveParticipant destination, ActiveParticipant source) {
			this.eventOutcome = outcome;
			this.destination = destination;
			this.source = source;
		}

		private int eventOutcome;
		private ActiveParticipant destination;
		private ActiveParticipant source;
		private String auditSourceID;
		private String sourceIdCode;
		private String auditSourceType;
		private ActiveParticipant humanRequestor;
		private byte[] messageIdObject;
		private String sourcePatient;
		private String donorPatientId;
		private String newPatient;
		private String previousPatient;
    }
    
    public XPIDPatientIdentityCrossReferenceManagerAudit(int eventOutcome, String auditSourceID, String sourceIdCode,
			String auditSourceType, ActiveParticipant source, ActiveParticipant destination, ActiveParticipant humanRequestor, byte[] messageIdObject, String sourcePatient,
			String donorPatientID, String newPatient, String previousPatient) {
    	AuditMessageType audit = createAudit();

        EventIdentificationType event = createEvent(eventOutcome, "110110", "Patient Record", "ITI-64", "Notify XAD-PID Link Change");
        // The action code is overwritten with U after createEvent returns, so this event is
        // recorded as an update regardless of what createEvent set.
        event.setEventActionCode("U");
        audit.setEventIdentification(event);

        ActiveParticipantList apl = new ActiveParticipantList();
	    CodedValueType cvt = new CodedValueType();
	    cvt.setCsd_code("110153");
	    cvt.setCodeSystemName("DCM");
	    cvt.setOriginalText("Source Role ID");
	    LinkedList<CodedValueType> listRoleIdCodes = new LinkedList<CodedValueType>();
	    listRoleIdCodes.add(cvt);
	    boolean isIp=false;
	    // Only an access point type equal to 2 marks the source as an IP address.
	    if (Integer.valueOf(source.getNetworkAccessPointType()).intValue()==2) isIp=true;
        ActiveParticipantType sourceAP = createActiveParticipant(listRoleIdCodes, isIp, source.getNetworkAccessPointId(), source.getAlternativeId(), true, source.getId(), source.getName());
        apl.add(sourceAP);

        // The human requestor is optional. Its isIp flag is computed from its own access point type.
        if (humanRequestor != null) {
			LinkedList<CodedValueType> hrRoleIdList = new LinkedList<CodedValueType>();
			// Audit.USER is the requestor's only role code. The participant is identified by its
			// name, passed where the source passes an id followed by a name.
			hrRoleIdList.add(Audit.USER);
			ActiveParticipantType hrAP = createActiveParticipant(hrRoleIdList, "2".equals(humanRequestor.getNetworkAccessPointType()), humanRequestor.getNetworkAccessPointId(), humanRequestor.getAlternativeId(), true, humanRequestor.getName());
			apl.add(hrAP);
        }

	    CodedValueType destcvt = new CodedValueType();
	    destcvt.setCsd_code("110152");
	    destcvt.setCodeSystemName("DCM");
	    destcvt.setOriginalText("Destination Role ID");
	    LinkedList<CodedValueType> destlistRoleIdCodes = new LinkedList<CodedValueType>();
	    destlistRoleIdCodes.add(destcvt);
	    // Reassigning isIp makes the destination flag independent of the value computed for the
	    // source.
	    isIp = Integer.valueOf(destination.getNetworkAccessPointType()).intValue()==2;
        ActiveParticipantType destAP = createActiveParticipant(destlistRoleIdCodes, isIp, destination.getNetworkAccessPointId(), destination.getAlternativeId(), false, destination.getId());
        apl.add(destAP);
        
        audit.setActiveParticipants(apl);
        
		AuditSourceIdentificationType auditSourceIdentification = createAuditSourceIdentification(auditSourceID, sourceIdCode, auditSourceType);
		audit.setAuditSourceIdentification(auditSourceIdentification);
		
	    ParticipantObjectIdentificationList poil = new ParticipantObjectIdentificationList();

		// One Patient Number code instance is shared by every patient object below, so changing
		// poiCvt after this point would alter all of them.
		CodedValueType poiCvt = new CodedValueType();
		poiCvt.setCsd_code("2");
		poiCvt.setCodeSystemName("RFC-3881");
		poiCvt.setOriginalText("Patient Number");
		HashMap<String,String> m =  new HashMap<String,String>();
		m.put("MSH-10", Base64.encode(messageIdObject));
		// The source patient object is always added first and labelled localPatientId.
		ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(sourcePatient, 1, 1, 1, null, poiCvt, null, getParticipantObjectDetail(messageIdObject,"localPatientId"));
	    poil.add(poi);

	    // The donor identifier is optional; when it is null, no subsumedPatientId object is added
	    // and the list holds three objects instead of four. A donor takes the argument 14 where
	    // the other entries pass 1.
	    if (donorPatientID != null) {
		    ParticipantObjectIdentificationType poid = createParticipantObjectIdentification(donorPatientID, 1, 1, 14, null, poiCvt, null, getParticipantObjectDetail(messageIdObject,"subsumedPatientId"));
		    poil.add(poid);
	    }
	    
	    // The new patient object is always added after the optional donor and labelled
	    // newPatientId.
	    ParticipantObjectIdentificationType poi2 = createParticipantObjectIdentification(newPatient, 1, 1, 1, null,
	    		poiCvt, null, getParticipantObjectDetail(messageIdObject,"newPatientId"));
	    poil.add(poi2);

	    // The previous patient takes 1, like the new patient, when both identifiers match ignoring
	    // case, and 14 otherwise; for example "ABC" and "abc" give 1, while "ABC" and "XYZ" give
	    // 14. A null previousPatient gives 14, but a null newPatient throws NullPointerException
	    // here.
	    ParticipantObjectIdentificationType poi3 = createParticipantObjectIdentification(previousPatient, 1, 1, newPatient.equalsIgnoreCase(previousPatient)? 1: 14, null,
	    		poiCvt, null, getParticipantObjectDetail(messageIdObject,"previousPatientId"));
	    poil.add(poi3);

	    audit.setParticipantObjectIdentifications(poil);

	    setAuditMessageBuilt(audit);
    }

	/**
	 * Returns a new two-entry map on each call, so no two patient objects share a detail map.
	 * MSH-10 holds the Base64 message id, and the patientIdentifierType key holds the Base64 of
	 * the label's bytes in the platform default charset. For example, the label newPatientId is
	 * stored as the Base64 of its twelve ASCII bytes.
	 */
	private static HashMap<String,String> getParticipantObjectDetail(byte[] messageIdObject, String patientIdType) {
		HashMap<String,String> m = new HashMap<String,String>();
		m.put("MSH-10", Base64.encode(messageIdObject));
		m.put("urn:ihe:iti:xpid:2017:patientIdentifierType", Base64.encode(patientIdType.getBytes()));
		return m;
	}
}
