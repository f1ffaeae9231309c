/*
 * Checks that DeploymentDescriptor.add leaves the endpoints of sun-jaxws.xml untouched when
 * writing the WSDL file fails. The web app's own descriptor is copied and its SalesOrder WSDL
 * parsed from the sibling module, and a directory at the WSDL's path makes the write fail.
 */
package com.branerix.erpln.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;

/**
 * The endpoints of the web app's sun-jaxws.xml, added and updated with their WSDL files.
 */
public class DeploymentDescriptorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void updateWhoseWsdlCannotBeWrittenKeepsTheEndpoint() throws Exception {
		File war = folder.getRoot();
		FileUtils.copyFile(new File("../004_erpln/src/main/webapp/WEB-INF/sun-jaxws.xml"), new File(war, "WEB-INF/sun-jaxws.xml"));
		// a folder where the WSDL file goes
		assertTrue(new File(war, "WEB-INF/wsdl/SalesOrder.wsdl").mkdirs());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Namespace-aware parsing, so the WSDL's elements keep their namespaces for add.
		Document wsdl = factory.newDocumentBuilder().parse(new File("../004_erpln/src/main/webapp/WEB-INF/wsdl/SalesOrder.wsdl"));
		// The mock context takes the temporary folder as the web app root.
		DeploymentDescriptor descriptor = new DeploymentDescriptor(new MockServletContext("file:" + war.getPath()));
		try {
			descriptor.add("SalesOrder", wsdl, "LN");
			fail("the WSDL file is written");
		} catch (Exception e) {
			// The failed add must neither add nor change an endpoint: the copied descriptor's two
			// remain, and SalesOrder keeps /services/SalesOrder/LN.
			assertEquals(2, descriptor.listEndpoints().length);
			assertEquals("/services/SalesOrder/LN", descriptor.getEndpoint("SalesOrder").getPattern());
		}
	}
}
