/*
 * Tests Dto2Xml output for EHR client DTOs. With a Dto2XmlEhrPIDSpecializer registered for
 * EhrPIDClientDto, a PID becomes an EhrPID element whose EhrDomain child gets a localPix flag, set
 * by comparing the domain with the local working domain. A second test checks
 * IHEClassificationClientDto's modified flags, Java serialization of a copy, tag checking and the
 * default XML conversion.
 */
package com.melvitro.cldtoehr.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melvitro.cldto.base.xml.Dto2Xml;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Writes EHR client DTOs as XML and round-trips a client DTO.
 */
public class Dto2XmlEhrPIDSpecializerTest {

	/**
	 * With a null domainId the PID has no domain, so no EhrDomain element is written.
	 */
	private static EhrPIDClientDto pid(String domainId) {
		EhrPIDClientDto pid = new EhrPIDClientDto();
		pid.setPatientID("4711");
		if (domainId != null) {
			EhrDomainClientDto domain = new EhrDomainClientDto();
			domain.setNamespaceID("HOSP");
			domain.setAuthUniversalID(domainId);
			domain.setAuthUniversalIDType("ISO");
			pid.setDomain(domain);
		}
		return pid;
	}

	private static Element toXml(EhrPIDClientDto pid, String localWorkingDomain) throws Exception {
		Dto2Xml converter = new Dto2Xml();
		// The specializer is registered per class and receives the local working domain to compare
		// against.
		converter.addSpecializer(EhrPIDClientDto.class, new Dto2XmlEhrPIDSpecializer(localWorkingDomain));
		return converter.convert(pid).getDocumentElement();
	}

	@Test
	public void writesPidWithDomainAndLocalPix() throws Exception {
		Element xml = toXml(pid("1.2.3"), "1.2.3");
		assertEquals("EhrPID", xml.getTagName());
		assertEquals("4711", xml.getAttribute("PatientID"));
		Element domain = (Element) xml.getElementsByTagName("EhrDomain").item(0);
		assertEquals("HOSP", domain.getAttribute("NamespaceID"));
		assertEquals("1.2.3", domain.getAttribute("AuthUniversalID"));
		// "true" because AuthUniversalID 1.2.3 equals the local working domain; 9.9.9 gives
		// "false" below.
		assertEquals("true", domain.getAttribute("localPix"));

		assertEquals("false", ((Element) toXml(pid("9.9.9"), "1.2.3").getElementsByTagName("EhrDomain").item(0))
				.getAttribute("localPix"));
		// no local working domain: no localPix attribute; no domain: no child element
		assertFalse(((Element) toXml(pid("1.2.3"), null).getElementsByTagName("EhrDomain").item(0)).hasAttribute("localPix"));
		assertEquals(0, toXml(pid(null), "1.2.3").getElementsByTagName("EhrDomain").getLength());
	}

	@Test
	public void classificationRoundTrip() throws Exception {
		IHEClassificationClientDto dto = new IHEClassificationClientDto();
		dto.setDtoValue(IHEClassificationClientDto.NodeRepresentation, "34133-9");
		dto.setDtoValue(IHEClassificationClientDto.Schema, new String[] {"2.16.840.1.113883.6.1", "LOINC"});
		// One modified byte per field: setting tags 0 and 2 marks those slots, and the middle
		// field, never set, stays 0.
		assertArrayEquals(new byte[] {1, 0, 1}, dto.getModified());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Serializes a copy made by the copy constructor; the read-back copy keeps the values,
			// the modified flags and dictionary index 7.
			out.writeObject(new IHEClassificationClientDto(dto));
		}
		IHEClassificationClientDto copy = (IHEClassificationClientDto) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("34133-9", copy.getNodeRepresentation());
		assertArrayEquals(dto.getSchema(), copy.getSchema());
		assertArrayEquals(dto.getModified(), copy.getModified());
		assertEquals(7, copy.getDtoDictIndex());

		// setValues marks all three fields modified, even though every value is null.
		copy.setValues(new Object[3]);
		assertArrayEquals(new byte[] {1, 1, 1}, copy.getModified());
		try {
			// Only tags 0 to 2 exist, so tag 3 is refused with the message naming the class and
			// tag.
			copy.setDtoValue(3, "x");
			fail("unknown tag accepted");
		} catch (Exception e) {
			assertEquals("Unknown IHEClassificationClientDto Tag:3", e.getMessage());
		}

		Element xml = new Dto2Xml().convert(dto).getDocumentElement();
		assertEquals("IHEClassification", xml.getTagName());
		assertEquals("34133-9", xml.getAttribute("NodeRepresentation"));
		// The String array is written as repeated Schema elements, and the second one holds
		// "LOINC".
		assertEquals("LOINC", xml.getElementsByTagName("Schema").item(1).getTextContent());
		// A field that was never set is not written as an attribute.
		assertFalse(xml.hasAttribute("Value"));
	}
}
