/*
 * Tests WSDLImporter against a local ErpStandIn. The test first creates
 * BusinessInterfaceImplementationRuntime objects through a JCA connection. The importer then finds
 * the connection factory in a mock servlet context, lists the services that have a WSDL and
 * returns one. Each test gets its own server and factory, and stop tears both down.
 */
package com.branerix.erpln.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.stubs.erp.ErpStandIn;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Collections;

import javax.resource.cci.Connection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;
import org.xml.sax.InputSource;

/**
 * The WSDL importer reads the services and their WSDLs that LN holds as
 * BusinessInterfaceImplementationRuntime objects (here in the ERP stand-in's session).
 */
public class WSDLImporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ErpStandIn erp;
	private ConnectionFactoryImpl factory;
	private ConnectionSpecImpl spec;
	private WSDLImporter importer;

	@Before
	public void start() throws Exception {
		// The spec reads the port back with getPort, so no fixed port is needed here.
		erp = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, folder.getRoot(), Collections.<String, String>emptyMap());
		erp.start();
		factory = new ConnectionFactoryImpl();
		// Points the spec at the local server over socket with bshell; the user is set next.
		spec = new ConnectionSpecImpl("127.0.0.1", "socket", erp.getPort(), "", "bshell", "", null, 0);
		spec.setUser("c4ws");
		// the importer gets the pooled session that holds the objects
		spec.setTimerDelay(60);
		MockServletContext context = new MockServletContext();
		// WSDLImporter looks up the factory under this attribute name.
		context.setAttribute("com.branerix.erpln.soap.connectionFactory", factory);
		importer = new WSDLImporter(context);
	}

	@After
	public void stop() throws Exception {
		// Destroying the factory ends its pooled sessions before the server they belong to stops.
		factory.destroy();
		erp.stop();
	}

	@Test
	public void listsTheServicesWithWsdlAndReadsOne() throws Exception {
		// wsdlStructure holds the WSDL as escaped text; getWSDL must return it unescaped.
		create("<BusinessInterfaceImplementationRuntime><businessInterfaceDefinition>SalesOrder</businessInterfaceDefinition>"
				+ "<wsdlStructure>&lt;definitions/&gt;</wsdlStructure></BusinessInterfaceImplementationRuntime>");
		// An empty wsdlStructure: Item must be left out of listWSDL, and getWSDL for it throws.
		create("<BusinessInterfaceImplementationRuntime><businessInterfaceDefinition>Item</businessInterfaceDefinition>"
				+ "<wsdlStructure></wsdlStructure></BusinessInterfaceImplementationRuntime>");
		// initialize must come after the creates and before listWSDL or getWSDL.
		importer.initialize(spec);
		assertArrayEquals(new String[] { "SalesOrder" }, importer.listWSDL());
		assertEquals("<definitions/>", importer.getWSDL("SalesOrder"));
		try {
			importer.getWSDL("Item");
			fail("a service without WSDL");
		} catch (Exception e) {
			assertEquals("There is no WSDL document available for Item", e.getMessage());
		}
		importer.close();
	}

	/**
	 * Creates one object by running the BDE method Create on the parsed element, then closes the
	 * connection so the factory's pool keeps the session.
	 */
	private void create(String object) throws Exception {
		Connection connection = factory.getConnection(spec);
		DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
		new JcaBdeManager(connection).executeMethod(builder.newDocumentBuilder().parse(new InputSource(new StringReader(object))).getDocumentElement(), "Create");
		connection.close();
	}
}
