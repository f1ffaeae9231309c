/*
 * Reads DICOM audit XML into the transition model through OpenSAML's parser pool and its
 * registered unmarshallers, set up once by InitializationService. Most attributes stay in each
 * object's unknown-attribute map keyed by QName. Coded children such as EventID, RoleIDCode and
 * MediaType come back as typed objects whose getValues gives code, system, display name and
 * original text. Elements without a type of their own, such as MediaIdentifier and
 * ParticipantObjectDetail, come back as XSAny. Later tests pin the coded-value attribute rules and
 * what AuditSourceIdentification refuses.
 */
package com.lanbelor.audit.transition.unmarshaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.MediaTypeType;
import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.PurposeOfUseType;
import com.lanbelor.audit.transition.RoleIdCodeType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.util.XMLObjectSupport;

/**
 * Reads DICOM audit messages into the transition model through the registered unmarshallers.
 */
public class AuditMessageTypeUnmarshallerTest {

	/**
	 * Runs once before any test, because read needs the parser pool and unmarshaller registry that
	 * initialization sets up.
	 */
	@BeforeClass
	public static void initOpenSaml() throws Exception {
		InitializationService.initialize();
	}

	/**
	 * Parses the UTF-8 bytes and unmarshals the root through the unmarshaller registered for its
	 * element name; callers cast the result to the type they expect.
	 */
	static XMLObject read(String xml) throws Exception {
		return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Compares all four fields of a coded value, so a field that should stay empty is checked as
	 * null.
	 */
	private static void assertCode(CodedValueType value, String code, String system, String display, String original) {
		assertEquals(code, value.getCsd_code());
		assertEquals(system, value.getCodeSystemName());
		assertEquals(display, value.getDisplayName());
		assertEquals(original, value.getOriginalText());
	}

	@Test
	public void readsAnAuditMessage() throws Exception {
		AuditMessageType audit = (AuditMessageType) read("<AuditMessage version=\"2\">"
				+ "<EventIdentification EventActionCode=\"E\" EventDateTime=\"2020-01-01T00:00:00Z\" EventOutcomeIndicator=\"0\">"
				+ "<EventID csd-code=\"110112\" codeSystemName=\"DCM\" originalText=\"Query\"/>"
				+ "<EventTypeCode code=\"ITI-78\" codeSystemName=\"IHE Transactions\" displayName=\"PDQm\"/>"
				+ "<PurposeOfUse csd-code=\"TREAT\" codeSystemName=\"v3\" originalText=\"Treatment\"/></EventIdentification>"
				+ "<ActiveParticipant UserID=\"src\" UserIsRequestor=\"true\" NetworkAccessPointID=\"10.0.0.1\" NetworkAccessPointTypeCode=\"2\">"
				+ "<RoleIDCode csd-code=\"110153\" codeSystemName=\"DCM\" originalText=\"Source Role ID\"/>"
				+ "<MediaIdentifier><MediaType csd-code=\"110030\" codeSystemName=\"DCM\" originalText=\"USB\"/></MediaIdentifier>"
				+ "</ActiveParticipant>"
				+ "<AuditSourceIdentification AuditSourceID=\"repo-1\" AuditEnterpriseSiteID=\"site\">"
				+ "<AuditSourceTypeCode csd-code=\"4\" codeSystemName=\"DCM\" originalText=\"Application Server\"/></AuditSourceIdentification>"
				+ "<ParticipantObjectIdentification ParticipantObjectID=\"P1\" ParticipantObjectTypeCode=\"1\">"
				+ "<ParticipantObjectIDTypeCode csd-code=\"2\" codeSystemName=\"RFC-3881\" originalText=\"Patient Number\"/>"
				+ "<ParticipantObjectDetail type=\"MSH-10\" value=\"bXNnLTE=\"/></ParticipantObjectIdentification>"
				+ "</AuditMessage>");

		// version has no typed field and is read from the attribute map.
		assertEquals("2", audit.getUnknownAttributes().get(new QName("version")));
		EventIdentificationType event = audit.getEventIdentification();
		assertEquals("E", event.getUnknownAttributes().get(new QName("EventActionCode")));
		// Children of EventIdentification keep document order in the unknown-object list: EventID,
		// EventTypeCode, then PurposeOfUse. Only originalText is given for EventID, yet both the
		// display name and the original text read "Query".
		assertCode(((EventIDType) event.getUnknownXMLObjects().get(0)).getValues(), "110112", "DCM", "Query", "Query");
		// The plain code attribute fills the code here, and displayName "PDQm" fills both the
		// display name and the original text.
		assertCode(((EventTypeCodeType) event.getUnknownXMLObjects().get(1)).getValues(), "ITI-78", "IHE Transactions", "PDQm", "PDQm");
		assertCode(((PurposeOfUseType) event.getUnknownXMLObjects().get(2)).getValues(), "TREAT", "v3", "Treatment", "Treatment");

		ActiveParticipantType participant = audit.getActiveParticipants().get(0);
		assertEquals("2", participant.getUnknownAttributes().get(new QName("NetworkAccessPointTypeCode")));
		// The role code is found by its element name rather than by position among the children.
		assertCode(((RoleIdCodeType) participant.getUnknownXMLObjects(RoleIdCodeType.DEFAULT_ELEMENT_NAME).get(0)).getValues(),
				"110153", "DCM", "Source Role ID", "Source Role ID");
		// MediaIdentifier has no type of its own and comes back as XSAny, with the typed MediaType
		// inside it.
		XSAny media = (XSAny) participant.getUnknownXMLObjects(new QName("MediaIdentifier")).get(0);
		assertEquals("110030", ((MediaTypeType) media.getUnknownXMLObjects().get(0)).getValues().getCsd_code());

		AuditSourceIdentificationType source = audit.getAuditSourceIdentification();
		assertEquals("site", source.getUnknownAttributes().get(new QName("AuditEnterpriseSiteID")));
		AuditSourceTypeCodeType typeCode = (AuditSourceTypeCodeType) source.getUnknownXMLObjects().get(0);
		// The type code is reachable both through getCode and through its csd-code attribute in
		// the map.
		assertEquals("4", typeCode.getCode());
		assertEquals("4", typeCode.getUnknownAttributes().get(new QName("csd-code")));

		ParticipantObjectIdentificationType object = audit.getParticipantObjectIdentifications().get(0);
		assertEquals("P1", object.getUnknownAttributes().get(new QName("ParticipantObjectID")));
		assertEquals("2", ((ParticipantObjectIDTypeCodeType) object.getUnknownXMLObjects().get(0)).getValues().getCsd_code());
		XSAny detail = (XSAny) object.getUnknownXMLObjects(new QName("ParticipantObjectDetail")).get(0);
		// The detail value stays as the encoded text it was written with.
		assertEquals("bXNnLTE=", detail.getUnknownAttributes().get(new QName("value")));
	}

	@Test
	public void codedValueAttributes() throws Exception {
		// displayName and originalText each fill both fields: the later one wins; other attributes
		// are kept only in the attribute map
		CodedValueType value = ((RoleIdCodeType) read("<RoleIDCode code=\"A\" displayName=\"shown\" originalText=\"typed\""
				+ " extra=\"x\"/>")).getValues();
		// There is no codeSystemName, so the system is null; code fills the code, and
		// originalText, which comes after displayName, sets both text fields to "typed".
		assertCode(value, "A", null, "typed", "typed");
		RoleIdCodeType role = (RoleIdCodeType) read("<RoleIDCode csd-code=\"B\" extra=\"x\"/>");
		// The unknown attribute extra is kept in the map and refused nowhere.
		assertEquals("x", role.getUnknownAttributes().get(new QName("extra")));

		try {
			// A child element inside a coded value makes unmarshalling fail, with the element name
			// in the message.
			read("<EventID csd-code=\"1\"><Child/></EventID>");
			fail("a coded value takes no child element");
		} catch (UnmarshallingException e) {
			assertTrue(e.getMessage().contains("EventID"));
		}
	}

	@Test
	public void auditSourceAttributes() throws Exception {
		// the obsolete code attribute is tolerated (map only), an unknown one is refused
		AuditSourceIdentificationType source = (AuditSourceIdentificationType) read(
				"<AuditSourceIdentification AuditSourceID=\"s\" code=\"4\" displayName=\"d\"/>");
		// On this element code does not fill the code field, while displayName does fill the
		// display name.
		assertNull(source.getValues().getCsd_code());
		assertEquals("d", source.getValues().getDisplayName());
		assertEquals("4", source.getUnknownAttributes().get(new QName("code")));
		try {
			// Only an unknown attribute is refused, with an exact message naming it.
			read("<AuditSourceIdentification AuditSourceID=\"s\" other=\"1\"/>");
			fail("unknown attribute accepted");
		} catch (UnmarshallingException e) {
			assertEquals("Unknown attribute: other", e.getMessage());
		}
		try {
			// EventID is a known element but not a child this type accepts, so it is refused with
			// a message naming the type.
			read("<AuditSourceIdentification><EventID csd-code=\"1\"/></AuditSourceIdentification>");
			fail("a child other than AuditSourceTypeCode accepted");
		} catch (UnmarshallingException e) {
			assertTrue(e.getMessage().contains("unknown to AuditSourceIdentificationType"));
		}
	}
}
