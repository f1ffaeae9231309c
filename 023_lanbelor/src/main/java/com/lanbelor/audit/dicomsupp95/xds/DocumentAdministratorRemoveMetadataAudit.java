/*
 * Builds one audit message for a Remove Metadata (ITI-62) transaction, with event action code D,
 * and passes it to the Audit base through setAuditMessageBuilt. Callers construct the nested
 * Builder with the outcome, destination and source, set the remaining values with chained
 * synchronized setters, and call build(), which forwards every field to the public constructor.
 * The constructor fills the message in order: the event, then the active participants (source, an
 * optional human requestor, destination), then the audit source identification, then participant
 * objects for each patient and each document. Each document object carries a one-entry detail map
 * from its detail type to its Base64-encoded detail value.
 */
package com.lanbelor.audit.dicomsupp95.xds;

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

public class DocumentAdministratorRemoveMetadataAudit extends Audit {
    /**
     * Outcome, source and destination are fixed in the Builder constructor, and the other fields
     * stay null until set. Patients and documents must both be non-null before build, because the
     * constructor calls isEmpty on each and reads every document's detail type and value.
     */
    public static class Builder {
        private int eventOutcome;
        private String auditSourceID;
        private String sourceIdCode;
        private String auditSourceType;
        private ActiveParticipant source;
        private ActiveParticipant destination;
        private ActiveParticipant humanRequestor;
        private byte[] messageIdObject;
        private LinkedList<String> patients;
        private LinkedList<ParticipantObject> docs;
        private CodedValueType xuaRoles;
        private CodedValueType xuaPurposeOfUse;

        /**
         * Stores a single CodedValueType whose third constructor argument is null. Calling it
         * again replaces the stored role.
         */
        public synchronized Builder setXuaRole(String csd_code,
                                               String codeSystemName, String originalText) {
            CodedValueType xuaRoles = new CodedValueType(csd_code, codeSystemName,
                    null, originalText);
            this.xuaRoles=xuaRoles;
            return this;
        }

        public synchronized Builder setXuaPurposeOfUse(String csd_code,
                                                       String codeSystemName, String originalText) {
            CodedValueType xuaPurposeOfUse = new CodedValueType(csd_code, codeSystemName,
                    null, originalText);
            this.xuaPurposeOfUse=xuaPurposeOfUse;
            return this;
        }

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
        public synchronized Builder setHumanRequestor(ActiveParticipant humanRequestor) {
            this.humanRequestor=humanRequestor;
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
        public synchronized Builder setDocuments(LinkedList<ParticipantObject> docs) {
            this.docs=docs;
            return this;
        }
        /**
         * calls the constructor of the DocumentAdministratorRemoveMetadataAudit with the values of this builder
         * @return - a DocumentAdministratorRemoveMetadataAudit instance built by this builder.
         * @throws AuditException
         */
        public DocumentAdministratorRemoveMetadataAudit build() throws AuditException {
            // The parameter order must match the constructor exactly, and here source precedes
            // destination. Since several neighbouring parameters share a type, a swap would still
            // compile.
            return new DocumentAdministratorRemoveMetadataAudit(eventOutcome,auditSourceID,sourceIdCode,
                    auditSourceType,source,destination,humanRequestor,messageIdObject,patients,docs,xuaRoles,xuaPurposeOfUse);
        }
        /**
         * Takes destination before source, the opposite of the order build() uses for the audit
         * constructor.
         */
        public Builder(int outcome,ActiveParticipant destination,
                       ActiveParticipant source){
            this.eventOutcome=outcome;
            this.destination = destination;
            this.source = source;
        }
    }


    public DocumentAdministratorRemoveMetadataAudit(int eventOutcome,String auditSourceID,String sourceIdCode,String auditSourceType,
                                         ActiveParticipant source,ActiveParticipant destination,ActiveParticipant humanRequestor,byte[] messageIdObject,
                                         LinkedList<String>patients,LinkedList<ParticipantObject> docs, CodedValueType xuaRoles, CodedValueType xuaPurposeOfUse){
        //Create the audit message object
        AuditMessageType audit=createAudit();
        //Event
        EventIdentificationType event=createEvent(eventOutcome, "110110", "Patient Record", "ITI-62", "Remove Metadata");
        // Sets the action code to D on the event that createEvent returns, before the event is
        // attached.
        event.setEventActionCode("D");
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
        // The flag is true only when the source's access point type compares equal to 2.
        if(Integer.valueOf(source.getNetworkAccessPointType())==2){

            isIp=true;
        }

        ActiveParticipantType sourceAP = createActiveParticipant(listRoleIdCodes,isIp,source.getNetworkAccessPointId(),source.getAlternativeId(),true,
                source.getId());

        apl.add(sourceAP);

        // Human Requestor
        if(humanRequestor != null) {
            // pulled from XUA token
            LinkedList<CodedValueType> hrRoleIdList = new LinkedList<CodedValueType>();
            // The XUA role is used when it was set on the builder, otherwise Audit.USER, so the
            // list always holds exactly one role code.
            if(xuaRoles != null){
                hrRoleIdList.add(xuaRoles);
            } else { // default
                hrRoleIdList.add(Audit.USER);
            }

            // Passes a null network access point id, the requestor's alternative id and name, and
            // the isIp value still left from the source check. The destination recomputes that
            // flag only after this point.
            ActiveParticipantType hrAP = createActiveParticipant(hrRoleIdList, isIp, null, humanRequestor.getAlternativeId(), true, humanRequestor.getName());
            apl.add(hrAP);

        }

        //Destination
        CodedValueType destcvt = new CodedValueType();
        destcvt.setCsd_code("110152"); //110152
        destcvt.setCodeSystemName("DCM");//DCM
        destcvt.setOriginalText("Destination Role ID");

        LinkedList<CodedValueType> destlistRoleIdCodes = new LinkedList<CodedValueType>();
        destlistRoleIdCodes.add(destcvt);

        // Recomputed from the destination's access point type, so the destination entry does not
        // inherit the source's flag.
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

        // Each patient id gives one participant object coded "2" under RFC-3881, and all patient
        // entries are added before any document entries. An empty list adds nothing.
        if(!patients.isEmpty()){
            for(String patient: patients){
                CodedValueType poiCvt = new CodedValueType();
                poiCvt.setCsd_code("2");
                poiCvt.setCodeSystemName("RFC-3881");
                poiCvt.setOriginalText("Patient Number");
                ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(patient,1, 1, 1,null,poiCvt,null,null);
                poil.add(poi);
            }
        }

        //Participant object ID
        if(!docs.isEmpty()){
            // Every document gets its own coded value with the fixed code ITI-86, the text Remove
            // Documents and the system IHE Transactions, none of which depend on the document
            // itself.
            for(ParticipantObject po: docs){
                CodedValueType poiCvt = new CodedValueType();
                poiCvt.setCsd_code("ITI-86");
                poiCvt.setCodeSystemName("IHE Transactions");
                poiCvt.setOriginalText("Remove Documents");
                // A new map is created for each document and holds one entry: the document's
                // detail type mapped to its Base64-encoded detail value. As a result, no two
                // documents share a detail map.
                HashMap<String,String> m = new HashMap<String,String>();
                m.put(po.getDetailType(), Base64.encode(po.getDetailValue()));
                // The object is identified by getId and passed null in place of an encoded detail
                // value, so the document's detail is carried only in the map. For example, one
                // patient and two documents give three entries.
                ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(po.getId(),2, 3, 4,null,poiCvt,null,m);
                poil.add(poi);
            }
        }
        audit.setParticipantObjectIdentifications(poil);

        // Called last, so the base class is given the fully assembled message.
        setAuditMessageBuilt(audit);
    }
}
