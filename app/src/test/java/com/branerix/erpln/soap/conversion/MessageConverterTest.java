/*
 * Tests MessageConverter over an XslRepository built once on a temporary wsdl folder. The folder
 * holds the example _default_.xsl and a SalesOrder_2.xsl written here. The service name picks the
 * stylesheet: SalesOrder_2 has its own, while Orders falls back to the default. The default strips
 * the namespace from a request's content and puts a response's unqualified content into the
 * namespace of its root.
 */
package com.branerix.erpln.soap.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branerix.erpln.soap.XMLUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Conversion of SOAP messages in other namespaces with the stylesheets of a configuration
 * folder's wsdl subfolder: the service's own one, else the example _default_.xsl.
 */
public class MessageConverterTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static MessageConverter converter;

	@BeforeClass
	public static void createRepository() throws Exception {
		// The folder is named wsdl, as the stylesheets are looked up there.
		File wsdl = folder.newFolder("wsdl");
		FileUtils.copyFileToDirectory(new File("../004_erpln/src/main/config/wsdl/_default_.xsl"), wsdl);
		// This stylesheet ignores its input and writes only the BdeName parameter, so the output
		// shows the value the converter passes.
		FileUtils.writeStringToFile(new File(wsdl, "SalesOrder_2.xsl"),
				"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='BdeName'/>"
				+ "<xsl:template match='/'><Show><ShowRequest><bde><xsl:value-of select='$BdeName'/></bde></ShowRequest></Show></xsl:template>"
				+ "</xsl:stylesheet>", StandardCharsets.UTF_8);
		converter = new MessageConverter(XslRepository.getOrCreateInstance(wsdl));
	}

	@Test
	public void serviceStylesheetGetsTheBdeNameWithoutNumber() throws Exception {
		// The stylesheet is found by the full name SalesOrder_2, but BdeName arrives as SalesOrder
		// without _2.
		Document result = converter.convert(parse("<o:GetOrder xmlns:o='urn:orders'/>"), "SalesOrder_2");
		assertEquals("<Show><ShowRequest><bde>SalesOrder</bde></ShowRequest></Show>", XMLUtil.XmlToString(result.getDocumentElement()));
	}

	@Test
	public void defaultStylesheetConvertsRequestAndResponse() throws Exception {
		Document request = converter.convert(parse("<o:Show xmlns:o='urn:orders'><o:Order><o:nr>1</o:nr></o:Order></o:Show>"), "Orders");
		// The request's Order loses urn:orders, and nr keeps its local name.
		Element order = XMLUtil.getFirstChildElement(request.getDocumentElement());
		assertNull(order.getNamespaceURI());
		assertEquals("nr", XMLUtil.getFirstChildElement(order).getLocalName());

		Document response = converter.convert(parse("<o:ShowResponse xmlns:o='urn:orders'><Order><nr>1</nr></Order></o:ShowResponse>"), "Orders");
		Element nr = XMLUtil.getFirstChildElement(XMLUtil.getFirstChildElement(response.getDocumentElement()));
		// In the response the unqualified nr takes the root's urn:orders namespace and keeps its
		// text.
		assertEquals("urn:orders", nr.getNamespaceURI());
		assertEquals("1", nr.getTextContent());
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so the converter sees namespace URIs and local names.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
	}
}
