/*
 * Runs three independent round trips in main: a DICOM audit message of a patient demographics
 * query is built, marshalled to XML with OpenSAML and parsed back; HERAS-AF is re-initialized with
 * the HL7 data types, then a policy resource is unmarshalled and two of its subject-match values
 * converted; an EHR patient identifier DTO is turned into a DOM document. Order matters in the
 * second part only: the initializers must run before PolicyMarshaller.unmarshal, or the policy's
 * HL7 data type IDs would not resolve.
 */
package com.lanbelor.examples;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.pix.PatientDemographicsSourceFhirAudit;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.xacml.pep.efa.CodedValue;
import com.lanbelor.xacml.pep.efa.Hl7CVDataTypeAttribute;
import com.lanbelor.xacml.pep.efa.Hl7IIDataTypeAttribute;
import com.lanbelor.xacml.pep.efa.InstanceIdentifier;
import com.melvitro.cldto.base.xml.Dto2Xml;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.xml.Dto2XmlEhrPIDSpecializer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.herasaf.xacml.core.dataTypeAttribute.DataTypeAttribute;
import org.herasaf.xacml.core.policy.PolicyMarshaller;
import org.herasaf.xacml.core.policy.impl.PolicyType;
import org.herasaf.xacml.core.policy.impl.SubjectMatchType;
import org.herasaf.xacml.core.simplePDP.initializers.InitializerExecutor;
import org.herasaf.xacml.core.simplePDP.initializers.api.Initializer;
import org.herasaf.xacml.core.simplePDP.initializers.jaxb.typeadapter.xacml20.datatypes.Xacml20DefaultDataTypesJaxbInitializer;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;

/**
 * The healthcare XML parts as a caller uses them: a DICOM audit message built, written to XML and
 * read back; a XACML policy with HL7 CV and II values parsed by HERAS-AF; an EHR patient identifier
 * written as XML.
 */
public class HealthXmlExample {

	/** HERAS-AF's XACML 2.0 data types and the project's two HL7 ones. */
	public static class Hl7DataTypesInitializer extends Xacml20DefaultDataTypesJaxbInitializer {
		@Override
		protected Map<String, DataTypeAttribute<?>> createTypeInstances() {
			// The superclass map is extended in place; put replaces any entry that already has one
			// of the two IDs.
			Map<String, DataTypeAttribute<?>> types = super.createTypeInstances();
			types.put(Hl7CVDataTypeAttribute.ID, new Hl7CVDataTypeAttribute());
			types.put(Hl7IIDataTypeAttribute.ID, new Hl7IIDataTypeAttribute());
			return types;
		}
	}

	public static void main(String[] args) throws Exception {
		// 1. DICOM audit message of a patient demographics query, to XML and back
		ActiveParticipant source = new ActiveParticipant("pdq-client", null, "PDQ Client", "10.0.0.1", "2");
		ActiveParticipant destination = new ActiveParticipant("pdq-server", null, null, "pdq.example", "1");
		// The patient is given in HL7 CX form, with assigning authority 1.2.3 of type ISO.
		AuditMessageType audit = new PatientDemographicsSourceFhirAudit.Builder(0, destination, source)
				.setAuditSourceID("repo-1").setMessageIdObject("msg-1".getBytes(StandardCharsets.UTF_8))
				.setPatients(new LinkedList<>(Arrays.asList("P1^^^&1.2.3&ISO")))
				.setQuery(new ParticipantObject("q-1", null, null, null, "family=Doe".getBytes(StandardCharsets.UTF_8)))
				.build().getAuditMessageBuilt();
		// Serializing to a string and parsing it again checks that the message survives a full XML
		// round trip.
		String xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(audit));
		System.out.println("Audit message: " + xml);
		AuditMessageType read = (AuditMessageType) XMLObjectSupport.unmarshallFromInputStream(
				XMLObjectProviderRegistrySupport.getParserPool(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The event ID is taken as the first unknown child of EventIdentification; an empty list
		// or another first type throws.
		EventIDType eventId = (EventIDType) read.getEventIdentification().getUnknownXMLObjects().get(0);
		System.out.println("Read back: event " + eventId.getValues().getCsd_code() + " (" + eventId.getValues().getOriginalText()
				+ "), " + read.getActiveParticipants().size() + " participants, "
				+ read.getParticipantObjectIdentifications().size() + " participant objects");

		// 2. XACML policy with HL7 attribute values, HERAS-AF knowing the project's data types
		Set<Initializer> initializers = new HashSet<>();
		// The default XACML 2.0 data types initializer is left out because its subclass added
		// below registers the same types plus the two HL7 ones.
		for (Initializer initializer : InitializerExecutor.getDefaultInitializers()) {
			if (!(initializer instanceof Xacml20DefaultDataTypesJaxbInitializer)) {
				initializers.add(initializer);
			}
		}
		initializers.add(new Hl7DataTypesInitializer());
		// The set replaces the defaults; runInitializers then applies it.
		InitializerExecutor.setInitalizers(initializers);
		InitializerExecutor.runInitializers();
		// The resource is looked up next to this class; a missing file gives a null stream.
		PolicyType policy = (PolicyType) PolicyMarshaller.unmarshal(HealthXmlExample.class.getResourceAsStream("hl7-policy.xml"));
		// Only the first subject is read, and its first match must hold the CV value and its
		// second the II value, as in the policy file.
		List<SubjectMatchType> matches = policy.getTarget().getSubjects().getSubjects().get(0).getSubjectMatches();
		CodedValue cv = (CodedValue) convert(matches.get(0));
		InstanceIdentifier ii = (InstanceIdentifier) convert(matches.get(1));
		System.out.println("Policy " + policy.getPolicyId() + ": CV code " + cv.getCode() + " system " + cv.getCodeSystem()
				+ ", II root " + ii.getRoot() + " extension " + ii.getExtension());

		// 3. EHR patient identifier as XML, its domain marked as the local PIX domain
		EhrDomainClientDto domain = new EhrDomainClientDto();
		domain.setNamespaceID("HOSP");
		domain.setAuthUniversalID("1.2.3");
		domain.setAuthUniversalIDType("ISO");
		EhrPIDClientDto pid = new EhrPIDClientDto();
		pid.setPatientID("4711");
		pid.setDomain(domain);
		Dto2Xml converter = new Dto2Xml();
		// The OID given to the specializer equals the AuthUniversalID set on the domain above.
		converter.addSpecializer(EhrPIDClientDto.class, new Dto2XmlEhrPIDSpecializer("1.2.3"));
		System.out.println("EHR PID: " + SerializeSupport.nodeToString(converter.convert(pid).getDocumentElement()));
	}

	/**
	 * The data type declared in the policy does the conversion, so the class of the result follows
	 * that declaration.
	 */
	private static Object convert(SubjectMatchType match) throws Exception {
		return match.getAttributeValue().getDataType().convertTo(match.getAttributeValue().getContent());
	}
}
