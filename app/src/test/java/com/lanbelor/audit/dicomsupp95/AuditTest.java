/*
 * Each test fills a message builder with the destination and source participants plus the fields
 * its message needs, then calls build and getAuditMessageBuilt. The result is marshalled to a DOM
 * element through OpenSAML's XMLObjectSupport and read back through attr, by tag name and
 * position. The positions checked rely on the order the builders write: the source participant
 * first, then any human requestor, then the destination, and patient objects before query, header
 * and document objects. Byte fields such as the query, the headers and the message ID are expected
 * in base64. SOURCE has an IP address as its network access point and DESTINATION a host name,
 * which the last test uses to check NetworkAccessPointTypeCode.
 */
package com.lanbelor.audit.dicomsupp95;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.pix.PatientDemographicsSourceFhirAudit;
import com.lanbelor.audit.dicomsupp95.pix.XPIDPatientIdentityCrossReferenceManagerAudit;
import com.lanbelor.audit.dicomsupp95.qedm.QueryExistingDataSourceFhirAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentAdministratorRemoveDocumentsAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentAdministratorRemoveMetadataAudit;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.EventIDType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;

import org.junit.Test;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.w3c.dom.Element;

/**
 * Builds each of the five DICOM audit messages and checks the XML it marshals to.
 */
public class AuditTest {

	/**
	 * Source app whose network access point is an IP address; its alternate ID and user name are
	 * also set, and the user name is checked at 443.
	 */
	private static final ActiveParticipant SOURCE = new ActiveParticipant("src-app", "alt-src", "Source App", "10.0.0.1", "2");
	/**
	 * Destination app whose network access point is a host name, with no alternate ID or name.
	 */
	private static final ActiveParticipant DESTINATION = new ActiveParticipant("dest-app", null, null, "dest.example", "1");
	/**
	 * Bytes of the message ID; the builders write them base64-encoded into an MSH-10 detail.
	 */
	private static final byte[] MSG_ID = "msg-1".getBytes(StandardCharsets.UTF_8);

	static Element marshall(AuditMessageType audit) throws Exception {
		return XMLObjectSupport.marshall(audit);
	}

	/**
	 * index counts matches of the tag across the whole message in document order. A missing
	 * element and a missing attribute both give null, so assertNull covers an absent attribute.
	 */
	static String attr(Element root, String element, int index, String attribute) {
		Element el = (Element) root.getElementsByTagName(element).item(index);
		return el == null || !el.hasAttribute(attribute) ? null : el.getAttribute(attribute);
	}

	/**
	 * Expected encodings are computed from the plain text instead of being written out.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static LinkedList<String> patients(String... ids) {
		return new LinkedList<>(Arrays.asList(ids));
	}

	/**
	 * Every message here expects outcome 0, an EventID from DCM and a type code from "IHE
	 * Transactions"; only the action, the event code and the transaction differ.
	 */
	private static void assertEvent(Element xml, String action, String eventId, String typeCode) {
		assertEquals(action, attr(xml, "EventIdentification", 0, "EventActionCode"));
		assertEquals("0", attr(xml, "EventIdentification", 0, "EventOutcomeIndicator"));
		assertEquals(eventId, attr(xml, "EventID", 0, "csd-code"));
		assertEquals("DCM", attr(xml, "EventID", 0, "codeSystemName"));
		assertEquals(typeCode, attr(xml, "EventTypeCode", 0, "csd-code"));
		assertEquals("IHE Transactions", attr(xml, "EventTypeCode", 0, "codeSystemName"));
	}

	@Test
	public void patientDemographicsQuery() throws Exception {
		// Query object with only an ID and its query bytes; the builder adds the role and type
		// code itself.
		ParticipantObject query = new ParticipantObject("q-1", null, null, null, "family=Doe".getBytes(StandardCharsets.UTF_8));
		Element xml = marshall(new PatientDemographicsSourceFhirAudit.Builder(0, DESTINATION, SOURCE)
				.setAuditSourceID("repo-1").setSourceIdCode("4").setAuditSourceType("Application Server Process")
				.setMessageIdObject(MSG_ID).setPatients(patients("P1^^^&1.2.3&ISO", "P2^^^&1.2.3&ISO")).setQuery(query)
				.build().getAuditMessageBuilt());
		assertEquals("AuditMessage", xml.getLocalName());
		assertEvent(xml, "E", "110112", "ITI-78");
		assertEquals("src-app", attr(xml, "ActiveParticipant", 0, "UserID"));
		assertEquals("Source App", attr(xml, "ActiveParticipant", 0, "UserName"));
		// The source is marked as requestor with role 110153, and the destination as non-requestor
		// with role 110152.
		assertEquals("true", attr(xml, "ActiveParticipant", 0, "UserIsRequestor"));
		assertEquals("110153", attr(xml, "RoleIDCode", 0, "csd-code"));
		assertEquals("dest-app", attr(xml, "ActiveParticipant", 1, "UserID"));
		assertEquals("false", attr(xml, "ActiveParticipant", 1, "UserIsRequestor"));
		assertEquals("110152", attr(xml, "RoleIDCode", 1, "csd-code"));
		assertEquals("repo-1", attr(xml, "AuditSourceIdentification", 0, "AuditSourceID"));
		assertEquals("4", attr(xml, "AuditSourceTypeCode", 0, "csd-code"));
		assertEquals("P1^^^&1.2.3&ISO", attr(xml, "ParticipantObjectIdentification", 0, "ParticipantObjectID"));
		assertEquals("P2^^^&1.2.3&ISO", attr(xml, "ParticipantObjectIdentification", 1, "ParticipantObjectID"));
		// The query object follows the two patients, so it sits at index 2 with role 24 and the
		// transaction code ITI-78.
		assertEquals("q-1", attr(xml, "ParticipantObjectIdentification", 2, "ParticipantObjectID"));
		assertEquals("24", attr(xml, "ParticipantObjectIdentification", 2, "ParticipantObjectTypeCodeRole"));
		assertEquals("ITI-78", attr(xml, "ParticipantObjectIDTypeCode", 2, "csd-code"));
		assertEquals(b64("family=Doe"), xml.getElementsByTagName("ParticipantObjectQuery").item(0).getTextContent());
		assertEquals("MSH-10", attr(xml, "ParticipantObjectDetail", 0, "type"));
		// Trace: the detail value is b64("msg-1"), the MSH-10 bytes from MSG_ID.
		assertEquals(b64("msg-1"), attr(xml, "ParticipantObjectDetail", 0, "value"));

		// the audit repository reads it back
		AuditMessageType read = (AuditMessageType) XMLObjectSupport.getUnmarshaller(xml).unmarshall(xml);
		// The marshalled element reads back through its registered unmarshaller with the same
		// three participant objects, and EventID's original text comes back as "Query".
		assertEquals(3, read.getParticipantObjectIdentifications().size());
		EventIDType eventId = (EventIDType) read.getEventIdentification().getUnknownXMLObjects().get(0);
		assertEquals("Query", eventId.getValues().getOriginalText());
	}

	@Test
	public void queryExistingData() throws Exception {
		// With an empty patient list, the query and then the headers are the only participant
		// objects, and each gets its own ParticipantObjectQuery with base64 text.
		ParticipantObject query = new ParticipantObject("q-1", null, null, null, "code=1".getBytes(StandardCharsets.UTF_8));
		ParticipantObject headers = new ParticipantObject("h-1", null, null, null, "Accept: json".getBytes(StandardCharsets.UTF_8));
		Element xml = marshall(new QueryExistingDataSourceFhirAudit.Builder(0, DESTINATION, SOURCE)
				.setAuditSourceID("repo-1").setMessageIdObject(MSG_ID).setPatients(patients())
				.setQuery(query).setHeaders(headers).build().getAuditMessageBuilt());
		assertEvent(xml, "E", "110112", "PCC-44");
		assertEquals(2, xml.getElementsByTagName("ParticipantObjectIdentification").getLength());
		assertEquals("h-1", attr(xml, "ParticipantObjectIdentification", 1, "ParticipantObjectID"));
		assertEquals(b64("Accept: json"), xml.getElementsByTagName("ParticipantObjectQuery").item(1).getTextContent());
	}

	@Test
	public void xpidLinkChange() throws Exception {
		// A human requestor with no UserID argument: the third argument, "jdoe", is written as its
		// UserID (checked at 487), and its role code is USER.
		ActiveParticipant human = new ActiveParticipant(null, "alt-user", "jdoe", null, "1");
		Element xml = marshall(new XPIDPatientIdentityCrossReferenceManagerAudit.Builder(0, DESTINATION, SOURCE)
				.setHumanRequestor(human).setMessageIdObject(MSG_ID).setSourcePatient("S1")
				.setNewPatient("NEW").setPreviousPatient("OLD").build().getAuditMessageBuilt());
		assertEvent(xml, "U", "110110", "ITI-64");
		assertEquals("jdoe", attr(xml, "ActiveParticipant", 1, "UserID"));
		assertEquals("USER", attr(xml, "RoleIDCode", 1, "csd-code"));
		// no donor: source, new, previous; the previous ID differs, so its data life cycle is 14
		assertEquals(3, xml.getElementsByTagName("ParticipantObjectIdentification").getLength());
		// The new patient follows the source patient.
		assertEquals("NEW", attr(xml, "ParticipantObjectIdentification", 1, "ParticipantObjectID"));
		assertEquals("14", attr(xml, "ParticipantObjectIdentification", 2, "ParticipantObjectDataLifeCycle"));
	}

	@Test
	public void removeMetadataAndDocuments() throws Exception {
		// Document object with an ID, type text, type code, detail type and detail bytes; the two
		// document builders below write these fields differently.
		ParticipantObject doc = new ParticipantObject("urn:uuid:1", "Document", "urn:uuid:a7058bb9", "repositoryUniqueId",
				"1.2.3".getBytes(StandardCharsets.UTF_8));
		LinkedList<ParticipantObject> docs = new LinkedList<>(Arrays.asList(doc));
		// setXuaRole sets the human requestor's role code, ADM, at RoleIDCode index 1 after the
		// source. The patient takes object index 0, so the document is at index 1 with type code
		// ITI-86.
		Element xml = marshall(new DocumentAdministratorRemoveMetadataAudit.Builder(0, DESTINATION, SOURCE)
				.setHumanRequestor(new ActiveParticipant(null, null, "admin", null, "1")).setXuaRole("ADM", "roles", "Admin")
				.setPatients(patients("P1")).setDocuments(docs).build().getAuditMessageBuilt());
		assertEvent(xml, "D", "110110", "ITI-62");
		assertEquals("ADM", attr(xml, "RoleIDCode", 1, "csd-code"));
		assertEquals("ITI-86", attr(xml, "ParticipantObjectIDTypeCode", 1, "csd-code"));
		assertEquals("repositoryUniqueId", attr(xml, "ParticipantObjectDetail", 0, "type"));
		assertEquals(b64("1.2.3"), attr(xml, "ParticipantObjectDetail", 0, "value"));

		// The same documents with no human requestor give two active participants; the document's
		// type code now comes from its own fields, and no detail is written.
		xml = marshall(new DocumentAdministratorRemoveDocumentsAudit.Builder(0, DESTINATION, SOURCE)
				.setPatients(patients()).setDocuments(docs).build().getAuditMessageBuilt());
		assertEvent(xml, "D", "110110", "ITI-86");
		assertEquals(2, xml.getElementsByTagName("ActiveParticipant").getLength());
		assertEquals("urn:uuid:a7058bb9", attr(xml, "ParticipantObjectIDTypeCode", 0, "csd-code"));
		assertEquals("IHE XDS Metadata", attr(xml, "ParticipantObjectIDTypeCode", 0, "codeSystemName"));
		assertEquals("Document", attr(xml, "ParticipantObjectIDTypeCode", 0, "originalText"));
		assertEquals(0, xml.getElementsByTagName("ParticipantObjectDetail").getLength());
	}

	@Test
	public void networkAccessPointTypeTwoMarksAnIpAddress() throws Exception {
		// The same app as SOURCE but with a host name as network access point.
		ActiveParticipant hostSource = new ActiveParticipant("src-app", null, null, "src.example", "1");
		Element xml = marshall(new QueryExistingDataSourceFhirAudit.Builder(0, DESTINATION, hostSource)
				.setMessageIdObject(MSG_ID).setPatients(patients()).setQuery(new ParticipantObject("q", null, null, null, new byte[0]))
				.setHeaders(new ParticipantObject("h", null, null, null, new byte[0])).build().getAuditMessageBuilt());
		// A host-name source and a host-name destination both get type code 1.
		assertEquals("1", attr(xml, "ActiveParticipant", 0, "NetworkAccessPointTypeCode"));
		assertEquals("1", attr(xml, "ActiveParticipant", 1, "NetworkAccessPointTypeCode"));

		xml = marshall(new QueryExistingDataSourceFhirAudit.Builder(0, new ActiveParticipant("d", null, null, "10.0.0.2", "2"), hostSource)
				.setMessageIdObject(MSG_ID).setPatients(patients()).setQuery(new ParticipantObject("q", null, null, null, new byte[0]))
				.setHeaders(new ParticipantObject("h", null, null, null, new byte[0])).build().getAuditMessageBuilt());
		// With an IP destination, only the destination gets 2, and the host-name source stays at
		// 1.
		assertEquals("1", attr(xml, "ActiveParticipant", 0, "NetworkAccessPointTypeCode"));
		assertEquals("2", attr(xml, "ActiveParticipant", 1, "NetworkAccessPointTypeCode"));
		// a human requestor without network access point gets no type code
		xml = marshall(new DocumentAdministratorRemoveDocumentsAudit.Builder(0, DESTINATION, SOURCE)
				.setHumanRequestor(new ActiveParticipant(null, null, "admin", null, "2"))
				.setPatients(patients()).setDocuments(new LinkedList<ParticipantObject>()).build().getAuditMessageBuilt());
		assertNull(attr(xml, "ActiveParticipant", 1, "NetworkAccessPointTypeCode"));
		// the IP source leaves the host-name destination at 1
		assertEquals("1", attr(xml, "ActiveParticipant", 2, "NetworkAccessPointTypeCode"));
		// beside the IP source, a human requestor with a host name keeps its own type
		xml = marshall(new XPIDPatientIdentityCrossReferenceManagerAudit.Builder(0, DESTINATION, SOURCE)
				.setHumanRequestor(new ActiveParticipant(null, null, "jdoe", "pc.example", "1")).setMessageIdObject(MSG_ID)
				.setSourcePatient("S1").setNewPatient("NEW").build().getAuditMessageBuilt());
		assertEquals("1", attr(xml, "ActiveParticipant", 1, "NetworkAccessPointTypeCode"));
	}
}
