package com.branerix.erpln.soap.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.branerix.erpln.soap.DeploymentDescriptor;
import com.branerix.erpln.soap.Endpoint;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.branerix.erpln.utils.oauth10.Authenticator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The C4WS web app as web.xml and sun-jaxws.xml register it (listener, filters, SOAP servlet,
 * health check) in embedded Jetty, on copies of the web app folder and of the example
 * configuration folder, in front of the ERP stand-in.
 */
public class WebAppTest {

	/**
	 * Created once for the class and removed after stop, so the copied folders live as long as the
	 * server.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ErpStandIn erp;
	private static Server server;
	private static WebAppContext webapp;
	private static File config;
	private static File cloudConfig;
	private static String base;

	/**
	 * HTTP Basic header for the test user that the patched configuration accepts. Most calls use
	 * it, because anonymous calls are switched off in start.
	 */
	private static final String BASIC = "Basic " + Base64.encodeBase64String("c4ws:c4ws".getBytes(StandardCharsets.UTF_8));
	/**
	 * Both bodies name order SO1001, so a Show after a Create can find the order the Create sent.
	 */
	private static final String CREATE = salesOrder("Create");
	private static final String SHOW = salesOrder("Show");

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 gives a free port, which getPort reports for the configuration patches below.
		erp = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, folder.newFolder("erp"), Collections.<String, String>emptyMap());
		File store = new File(folder.getRoot(), "erp.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "erp",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "changeit").start();
		// A non-zero exit code from keytool fails setup here instead of failing later with a
		// missing store.
		assertEquals(0, keytool.waitFor());
		erp.setKeyStore(store.getPath(), "changeit");
		erp.start();

		// the example configuration on the stand-in's port, without anonymous calls, with idle
		// connections kept a minute, a second connection point LNSSL (baanlogin_ssl, OAuth 1.0a)
		// and, in a copy, cloud mode
		config = folder.newFolder("config");
		// Relative to the working directory of the test run; the example configuration comes from
		// the sibling module's source folder.
		FileUtils.copyDirectory(new File("../004_erpln/src/main/config"), config);
		File properties = new File(config, "c4wsProperties.xml");
		// Each replace needs the exact text of the example file, and it silently does nothing if
		// that text differs.
		String text = FileUtils.readFileToString(properties, StandardCharsets.UTF_8)
				.replace("<port>7150</port>", "<port>" + erp.getPort() + "</port>")
				.replace("<anonymous>true</anonymous>", "<anonymous>false</anonymous>")
				.replace("<keepalive>0</keepalive>", "<keepalive>60</keepalive>");
		// Cuts out the first environment element including its closing tag; 14 is the length of
		// "</environment>".
		String environment = text.substring(text.indexOf("<environment "), text.indexOf("</environment>") + 14);
		// The copy of that environment is renamed LNSSL, and every "socket" inside it becomes
		// "baanlogin_ssl". A backend LNSSL refers to it, and the cloud block carries the consumer
		// key and secret that the OAuth test signs with.
		text = text.replace("</environments>", environment.replace("\"LN\"", "\"LNSSL\"").replace("socket", "baanlogin_ssl") + "</environments>")
				.replace("</backends>", "<backend name=\"LNSSL\" ref=\"LNSSL\"/></backends>")
				.replace("</c4ws>", "<cloud><keystore>" + store.getPath() + "</keystore><keystorepassword cleartext=\"true\">changeit</keystorepassword>"
						+ "<consumerkey>c4ws-key</consumerkey><consumersecret cleartext=\"true\">c4ws-secret</consumersecret></cloud></c4ws>");
		FileUtils.writeStringToFile(properties, text, StandardCharsets.UTF_8);
		replace(new File(config, "connectionpoints.xml"), "port=\"7150\"", "port=\"" + erp.getPort() + "\"");
		cloudConfig = folder.newFolder("cloud");
		// The cloud folder copies config after the patches above. Its properties file is then
		// rewritten from text with cloudEnabled true and an environmentID of LN as the first child
		// of cloud.
		FileUtils.copyDirectory(config, cloudConfig);
		FileUtils.writeStringToFile(new File(cloudConfig, "c4wsProperties.xml"), text.replace("<cloudEnabled>false", "<cloudEnabled>true")
				.replace("<cloud>", "<cloud><environmentID>LN</environmentID>"), StandardCharsets.UTF_8);

		File war = folder.newFolder("webapp");
		FileUtils.copyDirectory(new File("../004_erpln/src/main/webapp"), war);
		new File(war, "WEB-INF/lib").mkdir();
		// the sample BOI manager deployed in WEB-INF/lib (BoiExplorer scans once a JVM, and its own
		// test expects this manager)
		Path classes = Paths.get(Class.forName("sample.boi.ItemManager").getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(war, "WEB-INF/lib/boi-sample.jar")));
				Stream<Path> files = Files.walk(classes)) {
			// The cast makes the stream usable in a for-each loop. Each entry name is the path
			// relative to the classes folder, with '/' separators as jar entries require.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, jar);
			}
		}
		// the example endpoint also on LNSSL
		File descriptor = new File(war, "WEB-INF/sun-jaxws.xml");
		text = FileUtils.readFileToString(descriptor, StandardCharsets.UTF_8);
		// Takes the first endpoint element, which must be self-closing. Its copy is named
		// SalesOrder_2, and its address ending "/LN" becomes "/LNSSL".
		String endpoint = text.substring(text.indexOf("<endpoint "), text.indexOf("/>", text.indexOf("<endpoint ")) + 2);
		FileUtils.writeStringToFile(descriptor, text.replace("</endpoints>",
				endpoint.replace("\"SalesOrder\"", "\"SalesOrder_2\"").replace("/LN\"", "/LNSSL\"") + "</endpoints>"), StandardCharsets.UTF_8);

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webapp = new WebAppContext(war.getPath(), "/c4ws");
		// ConfigPath points the web app at the patched copy instead of any installed
		// configuration.
		webapp.setInitParameter("ConfigPath", config.getPath());
		// With parent loader priority, the web app and the test share classes from the test class
		// path. This lets the test cast the context attribute to its own ConnectionFactoryImpl.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// Jetty can start the server while the context stays unavailable after a failing listener,
		// so availability is checked explicitly.
		assertTrue("web app started", webapp.isAvailable());
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/c4ws";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		erp.stop();
	}

	@Test
	public void startsAnswersHealthCheckAndStopsWithItsPool() throws Exception {
		ServletContext context = webapp.getServletContext();
		// the connection points of the older file are moved into c4wsProperties.xml, the logging
		// configuration is set up from the template
		assertTrue(new File(config, "old_connectionpoints.xml").isFile());
		assertTrue(new File(config, "log4j.xml").isFile());
		assertEquals(200, request("GET", "/health", null, null).status);
		File properties = new File(config, "c4wsProperties.xml");
		File moved = new File(config, "moved.xml");
		// Without the properties file the health check answers 500. Moving the file back restores
		// the state that the calls below and the other tests need.
		assertTrue(properties.renameTo(moved));
		assertEquals(500, request("GET", "/health", null, null).status);
		assertTrue(moved.renameTo(properties));

		assertEquals(200, request("POST", "/services/SalesOrder/LN", envelope("", CREATE), BASIC).status);
		ConnectionFactoryImpl factory = (ConnectionFactoryImpl) context.getAttribute(WSServletContextListener.CONNECTION_FACTORY);
		// One call leaves one idle bshell in the first pool statistic, because keepalive was set
		// to 60 in start.
		assertEquals(1, factory.getPoolStatistics().get(0).getIdleBshells());
		webapp.stop();
		// Stopping the context tears the pool down, so no statistics remain; the restart below
		// must build a working pool again.
		assertTrue(factory.getPoolStatistics().isEmpty());
		webapp.start();
		assertEquals(200, request("POST", "/services/SalesOrder/LN", envelope("", CREATE), BASIC).status);
	}

	@Test
	public void logsAtStartWithTheConfigurationTheInitParameterNames() throws Exception {
		// the installed context names the copy of the web app's log4j.xml in its config folder
		File log4j = new File(folder.newFolder("installed"), "log4j.xml");
		FileUtils.writeStringToFile(log4j, FileUtils.readFileToString(new File("../004_erpln/src/main/webapp/WEB-INF/log4j.xml"),
				StandardCharsets.UTF_8).replace("${sys:catalina.base}", log4j.getParent()), StandardCharsets.UTF_8);
		webapp.stop();
		webapp.setInitParameter("log4jConfigLocation", "file:///" + log4j.getPath());
		webapp.start();
		try {
			assertTrue(new File(log4j.getParent(), "logs/c4ws.log").isFile());
		} finally {
			// Init parameters have no unset call, so the entry is removed from the map before the
			// restart brings back the default logging setup.
			webapp.stop();
			webapp.getInitParams().remove("log4jConfigLocation");
			webapp.start();
		}
	}

	@Test
	public void startsWithALogConfigurationNamedByARelativeUri() throws Exception {
		webapp.stop();
		// A location without a scheme, relative to the web app, must not keep the context from
		// starting.
		webapp.setInitParameter("log4jConfigLocation", "WEB-INF/log4j.xml");
		webapp.start();
		try {
			assertTrue(webapp.isAvailable());
		} finally {
			webapp.stop();
			webapp.getInitParams().remove("log4jConfigLocation");
			webapp.start();
		}
	}

	@Test
	public void soapCallReachesTheBdeWithBasicCredentials() throws Exception {
		// The Create runs first so that the following Show finds order SO1001. The (?s) flag lets
		// .* span lines, and (\w+:)? accepts any namespace prefix.
		assertEquals(200, request("POST", "/services/SalesOrder/LN", envelope("", CREATE), BASIC).status);
		Reply answer = request("POST", "/services/SalesOrder/LN", envelope("", SHOW), BASIC);
		// The body is passed as the assertion message, so a fault's text shows up when the test
		// fails.
		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.matches("(?s).*<(\\w+:)?ShowResponse .*<orderNumber>SO1001</orderNumber>.*"));
	}

	@Test
	public void soapHeaderCarriesTheCredentials() throws Exception {
		// No Authorization header is sent; the credentials and company come only from the
		// Activation element of the SOAP header.
		String activation = "<Activation><username>c4ws</username><password>c4ws</password><company>0</company></Activation>";
		Reply answer = request("POST", "/services/SalesOrder/LN", envelope(activation, CREATE), null);
		assertEquals(answer.body, 200, answer.status);
	}

	@Test
	public void anonymousCallIsAFaultWithTheExceptionInItsDetail() throws Exception {
		Reply answer = request("POST", "/services/SalesOrder/LN", envelope("", CREATE), null);
		assertEquals(500, answer.status);
		// The fault's detail holds an Exception element whose text is exactly the refusal message.
		assertTrue(answer.body, answer.body.matches("(?s).*<detail><(\\w+:)?Exception [^>]*>Anonymous requests are not allowed</.*"));
		// the SOAP header's credentials come after HTTP Basic's: an empty user there is anonymous
		String activation = "<Activation><username></username><password></password></Activation>";
		assertEquals(500, request("POST", "/services/SalesOrder/LN", envelope(activation, CREATE), BASIC).status);
	}

	@Test
	public void faultDetailCarriesTheMessageAsItIs() throws Exception {
		// The method name contains a non-ASCII letter; request sends UTF-8 and says so in
		// Content-Type, and the fault must return the name unchanged.
		Reply answer = request("POST", "/services/Item/LN", envelope("", "<i:l\u00f6schen xmlns:i='http://www.branerix.com/boi_interface/Item'/>"), BASIC);
		assertEquals(500, answer.status);
		assertTrue(answer.body, answer.body.matches("(?s).*<detail><(\\w+:)?Exception [^>]*>Unknown method l\u00f6schen</.*"));
	}

	@Test
	public void backendErrorIsAFaultWithTheResultInItsDetail() throws Exception {
		// An empty ShowRequest in the bare businessinterface namespace, which the test expects to
		// end as a backend error reported in a Result element.
		String show = "<so:Show xmlns:so='http://www.branerix.com/businessinterface/'><ShowRequest/></so:Show>";
		Reply answer = request("POST", "/services/SalesOrder/LN", envelope("", show), BASIC);
		assertEquals(500, answer.status);
		assertTrue(answer.body, answer.body.matches("(?s).*<detail><(\\w+:)?Result [^>]*>.*No BDE name given.*</detail>.*"));
	}

	@Test
	public void oauthSignedCallReachesTheBdeOverBaanloginSsl() throws Exception {
		String url = base + "/services/SalesOrder/LNSSL";
		// The header is signed for the full request URL with the key and secret from the cloud
		// block in start, so url must equal base plus the posted path.
		String header = Authenticator.getInstance("c4ws-key", "c4ws-secret").getOAuthHeaderValue("POST", url);
		Reply answer = request("POST", "/services/SalesOrder/LNSSL", envelope("", CREATE), header);
		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("SO1001"));
		// Same key but another secret: the signature does not match, and the call is refused with
		// 500.
		String forged = Authenticator.getInstance("c4ws-key", "other-secret").getOAuthHeaderValue("POST", url);
		assertEquals(500, request("POST", "/services/SalesOrder/LNSSL", envelope("", CREATE), forged).status);
	}

	@Test
	public void callInOtherNamespaceIsConvertedByTheDefaultStylesheet() throws Exception {
		// The request uses a namespace other than the WSDL's, yet the test expects 200 and an
		// answer that carries orderNumber back in urn:orders.
		String create = "<o:Create xmlns:o='urn:orders'><o:CreateRequest><o:DataArea><o:SalesOrder><o:orderNumber>SO1002</o:orderNumber></o:SalesOrder></o:DataArea></o:CreateRequest></o:Create>";
		Reply answer = request("POST", "/services/SalesOrder/LN", envelope("", create), BASIC);
		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.matches("(?s).*<(\\w+:)?orderNumber xmlns(:\\w+)?=\"urn:orders\">SO1002<.*"));
	}

	@Test
	public void boiCallRunsTheSampleManagersMethodOnTheErp() throws Exception {
		// boi turns each answer into "status content", where content is the inner XML of the
		// method's Response element.
		assertEquals("200 <Item><code>A1</code></Item>", boi("findItem", "<code>A1</code>"));
		assertEquals("200 <Item><code>R2</code><description>R2</description></Item>", boi("readItem", "<code>R2</code>"));
		assertEquals("200 <ItemList><Item><code>X9</code><group>G1</group></Item></ItemList>",
				boi("queryItems", "<example><code>X9</code><group>G1</group></example>"));
	}

	@Test
	public void boiCallWithWrongParameterCountOrUnknownMethodIsAFault() throws Exception {
		// With no parameter the message names the expected count; with two parameters it does not.
		assertEquals("500 Invalid number of parameters, expected 1", boi("findItem", ""));
		assertEquals("500 Invalid number of parameters", boi("findItem", "<code>A1</code><code>A2</code>"));
		assertEquals("500 Unknown method dropItem", boi("dropItem", "<code>A1</code>"));
	}

	@Test
	public void wsdlCarriesTheAddressOfTheRequest() throws Exception {
		Reply answer = request("GET", "/services/SalesOrder/LN?wsdl", null, null);
		assertEquals(200, answer.status);
		// The WSDL's address is taken from the request, so it carries the port that was chosen at
		// runtime.
		assertTrue(answer.body, (answer.body).contains("location=\"" + base + "/services/SalesOrder/LN\""));
		// a profile in front of the path is moved behind it
		assertEquals(answer.body, request("GET", "/LN/services/SalesOrder?wsdl", null, null).body);
	}

	@Test
	public void addedEndpointIsServedAfterReload() throws Exception {
		ServletContext context = webapp.getServletContext();
		// getRealPath resolves into the copied web app folder, so the schema lands next to the
		// deployed WSDLs.
		FileUtils.writeStringToFile(new File(context.getRealPath("/WEB-INF/wsdl"), "Part.xsd"),
				"<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='http://www.branerix.com/businessinterface/Part'>"
				+ "<xsd:element name='Part' type='xsd:string'/></xsd:schema>", StandardCharsets.UTF_8);
		// Every "SalesOrder" becomes "Part". The greedy (?s) pattern replaces everything from the
		// first <wsdl:types> to the last </wsdl:types> with an import of Part.xsd.
		String wsdl = FileUtils.readFileToString(new File("../004_erpln/src/main/webapp/WEB-INF/wsdl/SalesOrder.wsdl"), StandardCharsets.UTF_8)
				.replace("SalesOrder", "Part")
				.replaceFirst("(?s)<wsdl:types>.*</wsdl:types>", "<wsdl:types><xsd:schema><xsd:import namespace='http://www.branerix.com/businessinterface/Part' schemaLocation='Part.xsd'/></xsd:schema></wsdl:types>");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DeploymentDescriptor descriptor = new DeploymentDescriptor(context);
		// Adds the Part endpoint on connection point LN; it is only served after reload.
		descriptor.add("Part", factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(wsdl))), "LN");
		descriptor.reload();
		Endpoint[] endpoints = descriptor.listEndpoints();
		assertEquals(4, endpoints.length);

		String served = request("GET", "/services/Part/LN?wsdl", null, null).body;
		// The served WSDL rewrites the import's schemaLocation to ?xsd=1 under the request's own
		// address.
		assertTrue(served, served.contains("schemaLocation=\"" + base + "/services/Part/LN?xsd=1\""));
		assertTrue(request("GET", "/services/Part/LN?xsd=1", null, null).body.contains("name=\"Part\""));

		// Removing and reloading gives 404 again and leaves the descriptor as the other tests
		// expect it.
		descriptor.remove("Part");
		descriptor.reload();
		assertEquals(404, request("GET", "/services/Part/LN?wsdl", null, null).status);
	}

	@Test
	public void cloudModeServesTheWsdlThatLnHolds() throws Exception {
		String wsdl = FileUtils.readFileToString(new File("../004_erpln/src/main/webapp/WEB-INF/wsdl/SalesOrder.wsdl"), StandardCharsets.UTF_8);
		// The whole SalesOrder WSDL is sent as XML-escaped text inside wsdlStructure to the
		// runtime service, whose path has no connection point segment.
		String create = "<b:Create xmlns:b='http://www.branerix.com/businessinterface/BusinessInterfaceImplementationRuntime'><CreateRequest><DataArea>"
				+ "<BusinessInterfaceImplementationRuntime><businessInterfaceDefinition>SalesOrder</businessInterfaceDefinition><wsdlStructure>"
				+ StringEscapeUtils.escapeXml(wsdl) + "</wsdlStructure></BusinessInterfaceImplementationRuntime></DataArea></CreateRequest></b:Create>";
		webapp.stop();
		webapp.setInitParameter("ConfigPath", cloudConfig.getPath());
		webapp.start();
		try {
			assertEquals(200, request("POST", "/services/BusinessInterfaceImplementationRuntime", envelope("", create), BASIC).status);
			// In cloud mode the service path carries no connection point, and the WSDL request
			// carries Basic credentials.
			Reply answer = request("GET", "/services/SalesOrder?wsdl", null, BASIC);
			assertEquals(answer.body, 200, answer.status);
			assertTrue(answer.body, answer.body.contains("location=\"" + base + "/services/SalesOrder\""));
		} finally {
			webapp.stop();
			webapp.setInitParameter("ConfigPath", config.getPath());
			webapp.start();
		}
	}

	/**
	 * For example, salesOrder("Show") gives <so:Show
	 * xmlns:so='.../SalesOrder'><ShowRequest><DataArea><SalesOrder><orderNumber>SO1001</orderNumber>...</so:Show>.
	 */
	private static String salesOrder(String method) {
		return "<so:" + method + " xmlns:so='http://www.branerix.com/businessinterface/SalesOrder'><" + method + "Request><DataArea>"
				+ "<SalesOrder><orderNumber>SO1001</orderNumber></SalesOrder></DataArea></" + method + "Request></so:" + method + ">";
	}

	/**
	 * A SOAP 1.1 envelope; header and body are inserted as raw XML, and an empty header string
	 * leaves an empty Header element.
	 */
	private static String envelope(String header, String body) {
		return "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Header>" + header
				+ "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	/** Status and the content of the answer to a call of the sample BOI manager, or its fault message. */
	private static String boi(String method, String parameters) throws IOException {
		Reply answer = request("POST", "/services/Item/LN", envelope("", "<i:" + method + " xmlns:i='http://www.branerix.com/boi_interface/Item'>"
				+ parameters + "</i:" + method + ">"), BASIC);
		// First drops every xmlns="", then replaces the body with the faultstring's text if there
		// is one. Otherwise it replaces the body with the inner content of the method's Response
		// element. For a fault the second pattern finds no Response element, so the result stays
		// e.g. "500 Unknown method dropItem".
		return answer.status + " " + answer.body.replace(" xmlns=\"\"", "").replaceFirst("(?s).*<faultstring>(.*)</faultstring>.*", "$1")
				.replaceFirst("(?s).*<(\\w+:)?" + method + "Response[^>]*>(.*)</(\\w+:)?" + method + "Response>.*", "$2");
	}

	/** Status and body of an answer. */
	private static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * Sends a body only when one is given, as UTF-8 text/xml with the empty SOAPAction that SOAP
	 * 1.1 expects. The status is read first: below 400 the input stream is read, otherwise the
	 * error stream, which can be null and then yields "".
	 */
	private static Reply request(String method, String path, String body, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Reply(status, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	private static void replace(File file, String from, String to) throws IOException {
		// Replaces every occurrence and leaves the file unchanged when from is absent.
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
	}
}
