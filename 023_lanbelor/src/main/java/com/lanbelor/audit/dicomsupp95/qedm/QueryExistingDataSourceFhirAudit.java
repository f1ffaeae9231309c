/*
 * Builds one audit message for a Mobile Query Existing Data (PCC-44) query and passes it to the
 * Audit base through setAuditMessageBuilt. Callers create the nested Builder with the outcome,
 * destination and source, set the other values with its chained setters, then call build(), which
 * forwards every field to the public constructor. The constructor fills the message in a fixed
 * order: the event identification, then the source and destination participants, then the audit
 * source identification, then one participant object per patient followed by one for the query and
 * one for the headers. Every part comes from the base-class factory methods createAudit,
 * createEvent, createActiveParticipant, createAuditSourceIdentification and
 * createParticipantObjectIdentification.
 */
package com.lanbelor.audit.dicomsupp95.qedm;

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
import java.util.LinkedList;

import org.apache.xml.security.utils.Base64;

/**
 * A QueryExistingDataSourceFhirAudit message documents a Mobile Query
 * Existing Data (PCC-44) query transaction.
 */
public class QueryExistingDataSourceFhirAudit extends Audit
{
    /**
     * Holds the constructor arguments until build() runs. Outcome, source and destination are
     * fixed by the Builder constructor and have no setters, while every other field stays null
     * until its setter is called. Each setter is synchronized on the builder and returns it, so
     * calls can be chained.
     */
    public static class Builder {
        private int eventOutcome;
        private String auditSourceID;
        private String sourceIdCode;
        private String auditSourceType;
        private ActiveParticipant source;
        private ActiveParticipant destination;
        private byte[] messageIdObject;
        /**
         * Must be set before build, even if only to an empty list, because the constructor calls
         * isEmpty on it and a null list throws a NullPointerException.
         */
        private LinkedList<String> patients;
        /**
         * Must be set before build, and so must headers, because the constructor reads the id and
         * detail value of both directly.
         */
        private ParticipantObject query;
        private ParticipantObject headers;

        public synchronized Builder setAuditSourceID(String auditSourceID) {
	            this.auditSourceID=auditSourceID;
	            return this;
        }
        public synchronized Builder setSourceIdCode(String sourceIdCode) {
	            this.sourceIdCode=sourceIdCode;
	            return this;
        }
        public synchronized Builder setAuditSourceType(String auditSourceType) {
	            this.auditSourceType=auditSourceType;
	            return this;
        }
        public synchronized Builder setMessageIdObject(byte[] messageIdObject) {
	            this.messageIdObject=messageIdObject;
	            return this;
        }
        public synchronized Builder setPatients(LinkedList<String> patients) {
	            this.patients=patients;
	            return this;
        }
        public synchronized Builder setQuery(ParticipantObject query) {
	            this.query=query;
	            return this;
        }
        public synchronized Builder setHeaders(ParticipantObject headers) {
	            this.headers=headers;
	            return this;
        }
        /**
	         * calls the constructor of the QueryExistingDataSourceFhirAudit with the values of this builder
	         * @return - a QueryExistingDataSourceFhirAudit instance built by this builder.
	         * @throws AuditException
	         */
        public QueryExistingDataSourceFhirAudit build() throws AuditException {
            // The argument order must match the constructor's parameter list exactly. Neighbouring
            // parameters share types (three Strings, two ActiveParticipants, two
            // ParticipantObjects), so swapping two of them still compiles but mislabels the
            // message.
            return new QueryExistingDataSourceFhirAudit(eventOutcome,auditSourceID,sourceIdCode,
                auditSourceType,source,destination,messageIdObject,patients,query,headers);
        }
        public Builder(int outcome,ActiveParticipant destination,
                        ActiveParticipant source){
	            // The Builder takes destination before source, which is the reverse of the order
	            // build() passes them to the audit constructor.
	            this.eventOutcome=outcome;
	            this.destination = destination;
	            this.source = source;
	        }
	    }

    public QueryExistingDataSourceFhirAudit(int eventOutcome,String auditSourceID,String sourceIdCode,String auditSourceType,
    		ActiveParticipant source,ActiveParticipant destination,byte[] messageIdObject,
    		LinkedList<String>patients,ParticipantObject query,ParticipantObject headers){

        //Create the audit message object
        AuditMessageType audit=createAudit();
        //Event
        EventIdentificationType event=createEvent(eventOutcome, "110112", "Query", "PCC-44", "Mobile Query Existing Data");
        audit.setEventIdentification(event);

        //Active Participants
        ActiveParticipantList apl = new ActiveParticipantList();

        //Source
        CodedValueType cvt = new CodedValueType();
        cvt.setCsd_code("110153");
        cvt.setCodeSystemName("DCM");
        cvt.setOriginalText("Source Role ID");

        LinkedList<CodedValueType> listRoleIdCodes = new LinkedList<CodedValueType>();
        listRoleIdCodes.add(cvt);

        boolean isIp=false;
        // The flag passed to createActiveParticipant is true only when the access point type
        // compares equal to 2 as an integer. Any other value leaves it false.
        if(Integer.valueOf(source.getNetworkAccessPointType())==2){
            isIp=true;
        }

        // The source entry is passed true and also a trailing name argument, while the destination
        // call below is passed false and only its id.
        ActiveParticipantType sourceAP = createActiveParticipant(listRoleIdCodes,isIp,source.getNetworkAccessPointId(),source.getAlternativeId(),true,
                source.getId(),source.getName());

        apl.add(sourceAP);

        //Destination
        CodedValueType destcvt = new CodedValueType();
        destcvt.setCsd_code("110152"); //110152
        destcvt.setCodeSystemName("DCM");//DCM
        destcvt.setOriginalText("Destination Role ID");

        LinkedList<CodedValueType> destlistRoleIdCodes = new LinkedList<CodedValueType>();
        destlistRoleIdCodes.add(destcvt);

        // Recomputed from the destination's own access point type, so the source's result does not
        // carry over.
        isIp=Integer.valueOf(destination.getNetworkAccessPointType())==2;

        ActiveParticipantType destAP = createActiveParticipant(destlistRoleIdCodes,isIp,destination.getNetworkAccessPointId(),destination.getAlternativeId(),false,
                destination.getId());

        apl.add(destAP);

        audit.setActiveParticipants(apl);

        //Audit Source
        AuditSourceIdentificationType auditSourceIdentification = createAuditSourceIdentification(auditSourceID,sourceIdCode,auditSourceType);
        audit.setAuditSourceIdentification(auditSourceIdentification);

        //Participant Object ID
        ParticipantObjectIdentificationList poil = new ParticipantObjectIdentificationList();

        // Each patient id becomes its own participant object coded "2" under RFC-3881. An empty
        // list adds none of them.
        if(!patients.isEmpty()){
            for(String patient: patients){
                //Participant Object ID Patient
                CodedValueType poiCvt = new CodedValueType();
                poiCvt.setCsd_code("2");
                poiCvt.setCodeSystemName("RFC-3881");
                poiCvt.setOriginalText("Patient Number");

                ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(patient,1, 1, 1,null,poiCvt,null,null);
                poil.add(poi);
            }
        }

            //Participant Object ID Query ID
            CodedValueType poiCvt = new CodedValueType();
            poiCvt.setCsd_code("PCC-44");
            poiCvt.setCodeSystemName("IHE Transactions");
            poiCvt.setOriginalText("Mobile Query Existing Data");

            HashMap<String,String> m = new HashMap<String,String>();
            // The message id bytes are stored Base64-encoded under the key MSH-10. Each entry's
            // detail value is also Base64-encoded before it is passed in.
            m.put("MSH-10", Base64.encode(messageIdObject));

            ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(query.getId(), 2, 24, 4, null, poiCvt, Base64.encode(query.getDetailValue()), m);
            ParticipantObjectIdentificationType poi2 = createParticipantObjectIdentification(headers.getId(), 2, 24, 4, null, poiCvt, Base64.encode(headers.getDetailValue()), m);
            poil.add(poi);
            // The query entry goes in before the headers entry, so with two patients the list
            // reads patient, patient, query, headers.
            poil.add(poi2);

        audit.setParticipantObjectIdentifications(poil);

        // Runs only after every section is set, because it hands the finished message to the base
        // class.
        setAuditMessageBuilt(audit);

    }
}
