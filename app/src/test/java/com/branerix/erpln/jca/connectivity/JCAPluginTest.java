/*
 * Starts JCAPlugin through an EclipseStandIn and points two connection points at an ErpStandIn on
 * a loopback port picked at start: LN with socket activation and BW with bw activation. All tests
 * share the one plug-in, backend and log list. The backend must be running before startEclipse
 * stores its port in the preference store. The tests after the rules marker build a BdeManager on
 * a JcaBdeManager with a fixed information area, to check how messages become IStatus values.
 */
package com.branerix.erpln.jca.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.connectivity.activation.ExternalActivationImpl;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.ManagedConnectionFactoryImpl;
import com.branerix.erpln.jca.bdeclient.BdeElementIterator;
import com.branerix.erpln.jca.bdeclient.BdeEventReceiver;
import com.branerix.erpln.jca.bdeclient.BdeFilter;
import com.branerix.erpln.jca.bdeclient.BdeMessageIterator;
import com.branerix.erpln.jca.bdeclient.BdeSelection;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.stubs.eclipse.EclipseStandIn;
import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The plug-in's jobs, started by the Eclipse platform stand-in, against the ERP stand-in on a
 * loopback port; then the rules they rest on.
 */
public class JCAPluginTest {
	/**
	 * One temporary folder serves the whole class, because the backend folder and the workspace
	 * both live in it for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ErpStandIn erp;
	private static EclipseStandIn eclipse;
	private static JCAPlugin plugin;
	/**
	 * Every status written to the plug-in's log, in order; tests read the last entry to see what a
	 * call logged.
	 */
	private static final List<IStatus> logged = new Vector<IStatus>();

	@BeforeClass
	public static void startEclipse() throws Exception {
		// Port 0 lets the system choose a free port, which erp.getPort() then reports to the
		// preferences and to the tests.
		erp = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, tmp.newFolder("erp"),
				Collections.<String, String>emptyMap());
		erp.start();
		// The relative path is resolved against the working directory the tests run from.
		eclipse = new EclipseStandIn(new File("../009_connectivity"), tmp.newFolder("workspace"));
		plugin = (JCAPlugin) eclipse.getActivator();
		// Registered before any test runs, so every logged status lands in logged.
		plugin.getLog().addLogListener((status, id) -> logged.add(status));
		IPreferenceStore store = plugin.getPreferenceStore();
		// Each point gets the same host, port, user and bshell under keys prefixed with its name.
		// Only the activation type differs, and BW's bw type is what bwPointIsActivatedExternally
		// checks.
		for (String point : new String[] { "LN", "BW" }) {
			store.setValue(point + ".hostName", "127.0.0.1");
			store.setValue(point + ".port", erp.getPort());
			store.setValue(point + ".user", "alice");
			store.setValue(point + ".bshell", "bshell");
			store.setValue(point + ".activationType", point.equals("BW") ? "bw" : "socket");
		}
	}

	@AfterClass
	public static void stopEclipse() throws Exception {
		eclipse.stop();
		erp.stop();
	}

	private static Element xml(String text) throws Exception {
		return (Element) XmlUtil.convertStringToNode(text);
	}

	@Test
	public void startsWithItsLoggingAndTheConnectionPointsOfItsStateLocation() throws Exception {
		// Starting the plug-in has set up log4j with a console appender named stdout.
		assertTrue(LogManager.getRootLogger().getAppender("stdout") instanceof ConsoleAppender);
		// The state location is the workspace metadata folder named by the plug-in id. Comparing
		// canonical files ignores differences in how the two paths are spelled.
		File state = new File(tmp.getRoot(), "workspace/.metadata/.plugins/" + JCAPlugin.PLUGIN_ID);
		assertEquals(state.getCanonicalFile(), plugin.getStateLocation().toFile().getCanonicalFile());
		Files.write(new File(state, "connectionpoints.xml").toPath(), ("<connectionpoints><connectionpoint name='XML' "
				+ "host='127.0.0.1' port='1'><activation type='EA:BW'/></connectionpoint></connectionpoints>")
				.getBytes(StandardCharsets.UTF_8));
		// the point of the file is activated externally, at the address of connection point BW
		ConnectionImpl c = (ConnectionImpl) plugin.getConnectionFactory().getConnection(new ConnectionSpecImpl("XML"));
		// The connection is already running when getConnection returns, before any call is made on
		// it.
		assertTrue(c.isRunning());
		c.close();
		// Only point XML from the file is counted, not LN or BW from the preference store, so the
		// size is 1.
		assertEquals(1, plugin.getConnectionPointsManager().getConnectionPoints().size());
	}

	@Test
	public void bdeManagerOfAConnectionPointRunsMethodShowAndList() throws Exception {
		// Looking up the manager by point name takes host, port and user from the LN preferences
		// set in startEclipse.
		BdeManager bde = plugin.getBdeManager("LN");
		bde.executeMethod(xml("<Customer><id>C1</id><name>One</name></Customer>"), "Create");
		// getStatusFromInformation turns the last reply's information area into one IStatus; a
		// single Information message gives INFO severity and its text.
		IStatus status = bde.getStatusFromInformation();
		assertEquals(IStatus.INFO, status.getSeverity());
		assertEquals("Create of Customer: 1 object(s)", status.getMessage());
		// The casts choose the overload that takes BdeSelection and BdeFilter when both are null.
		Element shown = bde.executeShow(xml("<Customer><id>C1</id></Customer>"), "Show", (BdeSelection) null,
				(BdeFilter) null);
		assertEquals("<Customer><id>C1</id><name>One</name></Customer>", XmlUtil.toString(shown, false));
		BdeElementIterator list = bde.executeList("Customer", "List", (BdeSelection) null, (BdeFilter) null);
		// With no selection, the listed Customer keeps all its fields, so its last child is name.
		assertEquals("One", list.nextElement().getLastChild().getTextContent());
		// each call's messages go to the plug-in's log
		assertEquals("List of Customer: 1 object(s)", logged.get(logged.size() - 1).getMessage());
		bde.closeConnection();
	}

	@Test
	public void bdeManagerOfGivenSettingsTurnsAFailureIntoAStatus() throws Exception {
		// This overload takes the activation type, host, port, user, two empty strings, 0 and
		// bshell directly instead of a point name.
		BdeManager bde = plugin.getBdeManager("socket", "127.0.0.1", erp.getPort(), "alice", "", "", 0, "bshell");
		try {
			bde.executeMethod(xml("<Customer><id>none</id></Customer>"), "Show");
			fail();
		} catch (BdeResultException e) {
			assertEquals("Customer none not found", e.getMessage());
			IStatus status = e.getStatus();
			assertEquals("Customer none not found", status.getMessage());
			assertEquals("BDE: Customer.Show", status.getChildren()[0].getMessage());
			assertEquals(IStatus.ERROR, status.getSeverity());
		}
		bde.closeConnection();
	}

	@Test
	public void dllManagerRunsAFunction() throws Exception {
		// The sum function adds the long inputs 2 and 40, and the result's string form is 42.
		DllManager dll = plugin.getDllManager("LN");
		Parameter a = new Parameter("a", "in");
		a.setType("long");
		a.setValue(2);
		Parameter b = new Parameter("b", "in");
		b.setType("long");
		b.setValue(40);
		assertEquals("42", dll.execute("otccomdll", "sum", "long", new Parameter[] { a, b }).toString());
		dll.closeConnection();
	}

	@Test
	public void eventReceiverGetsAPublishedEvent() throws Exception {
		// Opening and closing a socket on port 0 finds a free loopback port for the receiver to
		// listen on.
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		BdeEventReceiver receiver = plugin.getBdeEventReceiver(port);
		// publish sends raw bytes to the receiver's port, and the test expects it to return 0.
		// getMessage waits up to 5000 ms for the bytes to arrive.
		assertEquals(0, ErpStandIn.publish("127.0.0.1", port, "<Customer/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("<Customer/>", new String(receiver.getMessage(5000), StandardCharsets.UTF_8));
	}

	@Test
	public void bwPointIsActivatedExternally() throws Exception {
		final List<String> activations = new Vector<String>();
		// The appender on ManagedConnectionFactoryImpl's logger records each message, so the test
		// can see which activation string was used.
		Logger log = Logger.getLogger(ManagedConnectionFactoryImpl.class);
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				activations.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		log.addAppender(appender);
		// Removing the appender in finally keeps it from collecting later messages even if
		// getDllManager throws.
		try {
			// Opening a DLL manager on BW is enough to trigger its activation; the manager is
			// closed at once.
			plugin.getDllManager("BW").closeConnection();
		} finally {
			log.removeAppender(appender);
		}
		assertTrue(activations.toString(), activations.contains("External Activation detected, activation string = 'EA:BW'"));
	}

	// ---- rules

	@Test
	public void externalActivationGivesTheAddressOfThePoint() throws Exception {
		// Activation string EA:BW resolves to a tcp URL made of the host and port stored for point
		// BW.
		assertEquals("tcp://127.0.0.1:" + erp.getPort(), new ExternalActivationImpl().startBackend("EA:BW"));
	}

	/** A BdeManager whose last reply held these messages. */
	private static BdeManager replied(String messages) throws Exception {
		// Wraps the given messages in an InformationArea, so each test writes only the Message
		// elements.
		final Element area = xml("<InformationArea>" + messages + "</InformationArea>");
		// The anonymous JcaBdeManager overrides only the two information methods, so
		// getStatusFromInformation reads this fixed area without any connection.
		return new BdeManager(new JcaBdeManager() {
			public boolean hasInformation() {
				return true;
			}

			public BdeMessageIterator getInformation() {
				return new BdeMessageIterator(area);
			}
		}, "LN");
	}

	private static String message(String type, String text) {
		return "<Message><messageType>" + type + "</messageType><messageText>" + text + "</messageText></Message>";
	}

	@Test
	public void statusSeverityFollowsTheMessageTypes() throws Exception {
		// Lower-case warning still maps to WARNING, and an unrecognised type such as Note gives
		// OK.
		assertEquals(IStatus.WARNING, replied(message("warning", "w")).getStatusFromInformation().getSeverity());
		assertEquals(IStatus.OK, replied(message("Note", "n")).getStatusFromInformation().getSeverity());
		// Several messages become a parent status with one child each. The parent's text gives the
		// count, and its severity is the worst of the children, ERROR here.
		IStatus all = replied(message("Information", "i") + message("Error", "e") + message("Warning", "w"))
				.getStatusFromInformation();
		assertEquals(IStatus.ERROR, all.getSeverity());
		assertEquals("Found 3 Messages in Information area.", all.getMessage());
		assertEquals(3, all.getChildren().length);
		// details become children of their message
		IStatus detailed = replied("<Message><messageType>Error</messageType><messageText>top</messageText>"
				+ "<MessageDetails>" + message("Warning", "detail").replace("<Message>", "").replace("</Message>", "")
				+ "</MessageDetails></Message>").getStatusFromInformation();
		// A single message is the status itself rather than a parent with one child, so its
		// details are its direct children.
		assertEquals("top", detailed.getMessage());
		assertEquals("detail", detailed.getChildren()[0].getMessage());
		// a message that can't be read is an error
		IStatus unreadable = replied("<Message><messageText>no type</messageText></Message>").getStatusFromInformation();
		assertEquals(IStatus.ERROR, unreadable.getSeverity());
		// An empty information area yields null rather than an OK status.
		assertNull(replied("").getStatusFromInformation());
	}
}
