/*
 * Checks how Hl7CVDataTypeAttribute and Hl7IIDataTypeAttribute turn XACML attribute content, a
 * list of strings and DOM elements, into CodedValue and InstanceIdentifier objects. When no
 * matching element is found, the CV converter throws SyntaxException while the II converter
 * returns null.
 */
package com.lanbelor.xacml.pep.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.herasaf.xacml.core.SyntaxException;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Converts the content of XACML attribute values into the HL7 CV and II types.
 */
public class Hl7DataTypeAttributeTest {

	private static Element element(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the hl7 prefix resolve, so the element's local name is
		// CodedValue.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	public void codedValue() throws Exception {
		// strings and other elements before the first CodedValue are skipped
		List<?> content = Arrays.asList("\n  ", element("<Other code=\"x\"/>"),
				element("<hl7:CodedValue xmlns:hl7=\"urn:hl7-org:v3\" code=\"17157-4\" codeSystem=\"2.16.840.1.113883.6.1\"/>"));
		CodedValue cv = new Hl7CVDataTypeAttribute().convertTo(content);
		assertEquals("17157-4", cv.getCode());
		assertEquals("2.16.840.1.113883.6.1", cv.getCodeSystem());

		// A list holding only text and an empty list both fail, with the same cause message.
		for (List<?> none : Arrays.asList(Arrays.asList("text"), Arrays.asList())) {
			try {
				new Hl7CVDataTypeAttribute().convertTo(none);
				fail("no CodedValue element: SyntaxException expected");
			} catch (SyntaxException e) {
				assertEquals("Unable to find any hl7 cv datatype", e.getCause().getMessage());
			}
		}
		try {
			// A plain string instead of a list is refused as well.
			new Hl7CVDataTypeAttribute().convertTo("17157-4");
			fail("a plain string holds no CodedValue");
		} catch (SyntaxException expected) {
		}
	}

	@Test
	public void instanceIdentifier() throws Exception {
		InstanceIdentifier ii = new Hl7IIDataTypeAttribute().convertTo(Arrays.asList(
				element("<InstanceIdentifier root=\"1.2.40.0.10.1.4.3.1\" extension=\"1234010180\"/>")));
		assertEquals("1.2.40.0.10.1.4.3.1", ii.getRoot());
		assertEquals("1234010180", ii.getExtension());

		// With no InstanceIdentifier element, or with a plain string, the II converter returns
		// null instead of throwing.
		assertNull(new Hl7IIDataTypeAttribute().convertTo(Arrays.asList("text", element("<Other/>"))));
		assertNull(new Hl7IIDataTypeAttribute().convertTo("1234010180"));
	}
}
