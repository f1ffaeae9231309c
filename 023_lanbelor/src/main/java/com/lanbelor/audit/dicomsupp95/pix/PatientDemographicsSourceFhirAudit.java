/*
 * Builds one audit message for a mobile patient demographics query (event code 110112, ITI-78).
 * Its inputs are an outcome, a source and a destination participant, audit source details, the
 * returned patient identifiers and the query itself. Callers fill a Builder, and build passes
 * every collected value to the constructor. The constructor fills the event, participant, audit
 * source and participant object sections in that order, then stores the finished message through
 * the inherited setAuditMessageBuilt.
 */
package com.lanbelor.audit.dicomsupp95.pix;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.ParticipantObject;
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
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.xml.security.utils.Base64;

public class PatientDemographicsSourceFhirAudit extends Audit {

	/**
	 * Outcome, destination and source come in through the constructor, and the rest through
	 * chained setters that each return this. A value that is never set stays null and reaches the
	 * audit constructor as null. That constructor dereferences patients and query, so setPatients
	 * and setQuery must be called before build.
	 */
	public static class Builder {

		private int eventOutcome;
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

		public synchronized Builder setMessageIdObject(byte[] messageIdObject) {
			this.messageIdObject = messageIdObject;
			return this;
		}

		public synchronized Builder setPatients(LinkedList<String> patients) {
			this.patients = patients;
			return this;
		}

		public synchronized Builder setQuery(ParticipantObject query) {
			this.query = query;
			return this;
		}

		
		public PatientDemographicsSourceFhirAudit build() throws AuditException {
			return new PatientDemographicsSourceFhirAudit(eventOutcome, auditSourceID, sourceIdCode, auditSourceType, source, destination, messageIdObject, patients, query);
		}

		public Builder(int outcome, ActiveParticipant destination, ActiveParticipant source) {
			this.eventOutcome = outcome;
			this.destination = destination;
			this.source = source;
		}

		private String auditSourceID;
		private String sourceIdCode;
		private String auditSourceType;
		private ActiveParticipant source;
		private ActiveParticipant destination;
		private byte[] messageIdObject;
		private LinkedList<String> patients;
		private ParticipantObject query;
	}
	
    public PatientDemographicsSourceFhirAudit(int eventOutcome, String auditSourceID, String sourceIdCode,
			String auditSourceType, ActiveParticipant source, ActiveParticipant destination, byte[] messageIdObject,
			LinkedList<String> patients, ParticipantObject query) {


    	AuditMessageType audit = createAudit();

        // The outcome is passed through unchanged, and the event type pairs the transaction code
        // ITI-78 with its display text.
        EventIdentificationType event = createEvent(eventOutcome, "110112", "Query", "ITI-78", "Mobile Patient Demographics Query");
        audit.setEventIdentification(event);

        ActiveParticipantList apl = new ActiveParticipantList();
	    CodedValueType cvt = new CodedValueType();
	    cvt.setCsd_code("110153");
	    cvt.setCodeSystemName("DCM");
	    cvt.setOriginalText("Source Role ID");
	    LinkedList<CodedValueType> listRoleIdCodes = new LinkedList<CodedValueType>();
	    listRoleIdCodes.add(cvt);
	    boolean isIp=false;
	    // Only an access point type equal to 2 marks the source as an IP address; any other value
	    // leaves isIp false.
	    if (Integer.valueOf(source.getNetworkAccessPointType()).intValue()==2) isIp=true;
        // The source uses the overload that also takes its name and passes true, where the
        // destination below passes false and no name.
        ActiveParticipantType sourceAP = createActiveParticipant(listRoleIdCodes, isIp, source.getNetworkAccessPointId(), source.getAlternativeId(), true, source.getId(), source.getName());
        apl.add(sourceAP);

	    CodedValueType destcvt = new CodedValueType();
	    destcvt.setCsd_code("110152");
	    destcvt.setCodeSystemName("DCM");
	    destcvt.setOriginalText("Destination Role ID");
	    LinkedList<CodedValueType> destlistRoleIdCodes = new LinkedList<CodedValueType>();
	    destlistRoleIdCodes.add(destcvt);
	    // isIp is reassigned rather than reused, so the destination flag depends only on the
	    // destination's own access point type.
	    isIp = Integer.valueOf(destination.getNetworkAccessPointType()).intValue()==2;
        ActiveParticipantType destAP = createActiveParticipant(destlistRoleIdCodes, isIp, destination.getNetworkAccessPointId(), destination.getAlternativeId(), false, destination.getId());
        apl.add(destAP);
        
        audit.setActiveParticipants(apl);
        
		AuditSourceIdentificationType auditSourceIdentification = createAuditSourceIdentification(auditSourceID, sourceIdCode, auditSourceType);
		audit.setAuditSourceIdentification(auditSourceIdentification);
		
	    ParticipantObjectIdentificationList poil = new ParticipantObjectIdentificationList();
	    // Each patient identifier becomes its own participant object with a freshly created
	    // Patient Number code, in list order, and an empty list adds none. For example, patients
	    // [A, B] yield objects A, B and then the query object.
	    if (!patients.isEmpty()) {
	    	Iterator<String> it = patients.iterator();
	    	while (it.hasNext()) {
	    		String patient = it.next();
	    		CodedValueType poiCvt = new CodedValueType();
	        	poiCvt.setCsd_code("2");
	        	poiCvt.setCodeSystemName("RFC-3881");
	        	poiCvt.setOriginalText("Patient Number");
	        	ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(patient, 1, 1, 1, null, poiCvt, null, null);
	        	poil.add(poi);
	    	}
	    }
	    
		CodedValueType poiCvt = new CodedValueType();
		poiCvt.setCsd_code("ITI-78");
		poiCvt.setCodeSystemName("IHE Transactions");
		poiCvt.setOriginalText("Mobile Patient Demographics Query");
		// The message id bytes are Base64-encoded and attached to the query object as a detail
		// under the MSH-10 key.
		HashMap<String,String> m =  new HashMap<String,String>();
		m.put("MSH-10", Base64.encode(messageIdObject));
	    // The query object is identified by query.getId() and is always added last, after every
	    // patient entry. It carries the Base64 form of the query detail value, and its numeric
	    // arguments differ from those of the patient entries.
	    ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(query.getId(), 2, 24, 4, null, poiCvt, Base64.encode(query.getDetailValue()), m);
	    poil.add(poi);
        audit.setParticipantObjectIdentifications(poil);

        setAuditMessageBuilt(audit);
    }
}
