package com.branerix.erpln.rest;

import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.soap.servlet.ServletUtils;
import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.branerix.erpln.utils.oauth10.Authenticator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Test helper: the ERP stand-in (with a TLS key for baanlogin_ssl); a configuration folder made
 * from the shipped example on its port (idle connections kept a minute; connection point LN by
 * socket without anonymous calls, LNSSL by baanlogin_ssl as the IMS environment, IMS API
 * /versions v1 on base URI /ln/ims by service ims_versions, LN as the cloud environment, OAuth
 * consumer KEY/SECRET, the BDE SalesOrder deployed on LN); and embedded Jetty serving the filters
 * of web.xml and the given servlets on their paths there under /c4ws, with the context
 * attributes that the web app's listener sets.
 */
public class RestServer extends ExternalResource {
	public static final String KEY = "c4ws-key";
	public static final String SECRET = "c4ws-secret";

	/** A reply: status, headers, body. */
	public static final class Reply {
		public final int status;
		public final HttpURLConnection connection;
		public final String body;

		Reply(HttpURLConnection connection, String body) throws IOException {
			this.status = connection.getResponseCode();
			this.connection = connection;
			this.body = body;
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	private final TemporaryFolder folder = new TemporaryFolder();
	private final List<Class<? extends Servlet>> servlets = new ArrayList<>();
	private boolean cloud;
	private ErpStandIn erp;
	private Server server;
	private ConnectionFactoryImpl factory;
	private C4WSPropertiesManager manager;
	private ServletContext context;
	private String base;

	/** Serves the servlet on its path of web.xml. */
	public RestServer serve(Class<? extends Servlet> servlet) {
		servlets.add(servlet);
		return this;
	}

	/** Cloud mode: general/cloudEnabled true. */
	public RestServer cloud() {
		cloud = true;
		return this;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		erp = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, folder.newFolder("erp"), Collections.<String, String>emptyMap());
		File store = new File(folder.getRoot(), "erp.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "erp",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "changeit").start();
		keytool.waitFor();
		erp.setKeyStore(store.getPath(), "changeit");
		erp.start();

		File config = folder.newFolder("config");
		String text = FileUtils.readFileToString(new File("../004_erpln/src/main/config/c4wsProperties.xml"), StandardCharsets.UTF_8)
				.replace("<port>7150</port>", "<port>" + erp.getPort() + "</port>")
				.replace("<anonymous>true</anonymous>", "<anonymous>false</anonymous>")
				.replace("<keepalive>0</keepalive>", "<keepalive>60</keepalive>")
				.replace("<cloudEnabled>false</cloudEnabled>", "<cloudEnabled>" + cloud + "</cloudEnabled>");
		String environment = text.substring(text.indexOf("<environment "), text.indexOf("</environment>") + 14);
		text = text.replace("</environments>", environment.replace("\"LN\"", "\"LNSSL\"").replace("socket", "baanlogin_ssl") + "</environments>")
				.replace("</backends>", "<backend name=\"LNSSL\" ref=\"LNSSL\"/></backends>")
				.replace("<environmentID>LN</environmentID>", "<environmentID>LNSSL</environmentID><apis><api name=\"/versions\" version=\"v1\">"
						+ "<baseUri>/ln/ims</baseUri><service>ims_versions</service></api></apis>")
				.replace("</c4ws>", "<cloud><environmentID>LN</environmentID><consumerkey>" + KEY + "</consumerkey>"
						+ "<consumersecret cleartext=\"true\">" + SECRET + "</consumersecret></cloud></c4ws>");
		FileUtils.writeStringToFile(new File(config, "c4wsProperties.xml"), text, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(config, "sun-jaxws.xml"), "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">"
				+ "<endpoint name=\"SalesOrder\" url-pattern=\"/services/SalesOrder/LN\"/></endpoints>", StandardCharsets.UTF_8);

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/c4ws");
		handler.setInitParameter("ConfigPath", config.getPath());
		context = handler.getServletContext();
		ServletUtils.init(context);
		manager = new C4WSPropertiesManager(context);
		context.setAttribute(C4WSPropertiesManager.class.getName(), manager);
		factory = new ConnectionFactoryImpl();
		factory.setKeyStore(store.getPath(), "changeit");
		factory.setTrustStore(store.getPath(), "changeit");
		context.setAttribute("com.branerix.erpln.soap.connectionFactory", factory);
		context.setAttribute("com.branerix.erpln.util.oauth.Authenticator", Authenticator.getInstance(KEY, SECRET));
		// the filters of web.xml, and the servlets on their paths there
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("../004_erpln/src/main/webapp/WEB-INF/web.xml"));
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList filters = (NodeList) xpath.evaluate("//filter", webXml, XPathConstants.NODESET);
		for (int i = 0; i < filters.getLength(); i++) {
			String name = xpath.evaluate("filter-name", filters.item(i));
			FilterHolder filter = handler.addFilter(xpath.evaluate("filter-class", filters.item(i)),
					xpath.evaluate("//filter-mapping[filter-name='" + name + "']/url-pattern", webXml), EnumSet.of(DispatcherType.REQUEST));
			if (!xpath.evaluate("init-param/param-name", filters.item(i)).isEmpty()) {
				filter.setInitParameter(xpath.evaluate("init-param/param-name", filters.item(i)), xpath.evaluate("init-param/param-value", filters.item(i)));
			}
		}
		for (Class<? extends Servlet> servlet : servlets) {
			String name = xpath.evaluate("//servlet[servlet-class='" + servlet.getName() + "']/servlet-name", webXml);
			handler.addServlet(servlet, xpath.evaluate("//servlet-mapping[servlet-name='" + name + "']/url-pattern", webXml));
		}
		server.setHandler(handler);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/c4ws";
	}

	@Override
	protected void after() {
		try {
			server.stop();
			factory.destroy();
			manager.stopFileChangeWatchdog();
			erp.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			folder.delete();
		}
	}

	public ServletContext getContext() {
		return context;
	}

	/** An OAuth 1.0a header signed with KEY/SECRET for a call of the path. */
	public String oauth(String method, String path) {
		return Authenticator.getInstance(KEY, SECRET).getOAuthHeaderValue(method, base + path);
	}

	/**
	 * A call of the path under /c4ws; headers as name, value pairs; a body is sent when not null.
	 */
	public Reply request(String method, String path, byte[] body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Reply(connection, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	/** A call signed by OAuth 1.0a. */
	public Reply signed(String method, String path, String body, String... headers) throws IOException {
		String[] all = new String[headers.length + 2];
		all[0] = "Authorization";
		all[1] = oauth(method, path);
		System.arraycopy(headers, 0, all, 2, headers.length);
		return request(method, path, body, all);
	}

	public Reply request(String method, String path, String body, String... headers) throws IOException {
		return request(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
	}
}
