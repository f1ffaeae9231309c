/*
 * Drives ConnectionFactoryImpl and ConnectionImpl against an ErpStandIn started for each test on a
 * free loopback port, with a map holding one user and password. Covered are login by each
 * activation type, error texts, connection point files, principal mapping, pooling, and BDE, DLL,
 * SQL, file, transaction, REST, BOD and event calls. tearDown destroys the factory before it stops
 * the server. Most call tests repeat their checks over both login paths returned by bothPaths and
 * close each connection.
 */
package com.branerix.erpln.jca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.erpln.stubs.erp.ErpStandIn;
import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The adapter's jobs against the ERP stand-in on a loopback port, over the socket path and the DS
 * path (BaanLogin), and the rules they rest on.
 */
public class JcaAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ErpStandIn standIn;
	private ConnectionFactoryImpl factory;

	@Before
	public void setUp() throws Exception {
		standIn = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, tmp.newFolder("erp"),
				Collections.singletonMap("alice", "secret"));
		standIn.start();
		// The resolver maps an activation string to a backend address: one ending in bad gets
		// localhost:1, which failsWithItsMessage expects to be reported as an invalid backend
		// reference, and any other gets a tcp address on the server's port.
		factory = new ConnectionFactoryImpl(activation -> activation.endsWith("bad") ? "localhost:1"
				: "tcp://127.0.0.1:" + standIn.getPort());
	}

	@After
	public void tearDown() throws Exception {
		factory.destroy();
		standIn.stop();
	}

	private ConnectionSpecImpl spec(String activationType, String user, String password) {
		// The spec aims at the server's loopback port with the given activation type and bshell,
		// and leaves the other constructor arguments empty, null or 0; user and password are set
		// after construction.
		ConnectionSpecImpl spec = new ConnectionSpecImpl("127.0.0.1", activationType, standIn.getPort(), "", "bshell",
				"", null, 0);
		spec.setUser(user);
		spec.setPassword(password);
		return spec;
	}

	/** A socket path connection and a DS path connection. */
	private List<ConnectionImpl> bothPaths() throws ResourceException {
		// The socket connection logs in with an empty password and the baanlogin one with the
		// map's password; callers close both.
		List<ConnectionImpl> connections = new ArrayList<ConnectionImpl>();
		connections.add((ConnectionImpl) factory.getConnection(spec("socket", "alice", "")));
		connections.add((ConnectionImpl) factory.getConnection(spec("baanlogin", "alice", "secret")));
		return connections;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Each call makes a new interaction and sends xml as the request's UTF-8 data; a failed BDE
	 * call surfaces as BDEException instead of a response.
	 */
	private static BDEResponseRecord bde(ConnectionImpl c, String bdeName, String method, String xml)
			throws ResourceException {
		InteractionSpecBde spec = new InteractionSpecBde();
		spec.setBdeName(bdeName);
		spec.setBdeMethod(method);
		BDERequestRecord request = new BDERequestRecord();
		request.setData(bytes(xml));
		return (BDEResponseRecord) c.createInteraction().execute(spec, request);
	}

	@Test
	public void connectsByEveryActivationType() throws Exception {
		// Each row holds an activation type, a user and a password: the sso and ticket types pass
		// only a password, socket and EA types none; each must connect, echo the requested element
		// in its show answer and close.
		String[][] specs = { { "socket", "alice", "" }, { "socket_sso", "", "secret" },
				{ "socket_ticket", "", "secret" }, { "rexec", "alice", "secret" }, { "execbaan", "alice", "secret" },
				{ "baanlogin", "alice", "secret" }, { "baanlogin_sso", "", "secret" }, { "EA:start", "", "" } };
		for (String[] s : specs) {
			ConnectionImpl c = (ConnectionImpl) factory.getConnection(spec(s[0], s[1], s[2]));
			assertTrue(s[0], c.isRunning());
			assertTrue(s[0], text(bde(c, "Customer", "show", "<request><Customer/></request>").getResponse())
					.contains("<Customer/>"));
			c.close();
		}
	}

	@Test
	public void connectsByBaanloginOverSsl() throws Exception {
		// Generates a short-lived EC key pair in a PKCS12 store with the JDK's keytool and uses
		// that one store as the server key store and as the client key and trust store, so the
		// self-signed certificate is trusted both ways; a nonzero keytool exit fails the test
		// before the store is used.
		File store = new File(tmp.getRoot(), "erp.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"erp", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype",
				"PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		standIn.setKeyStore(store.getPath(), "changeit");
		factory.setKeyStore(store.getPath(), "changeit");
		factory.setTrustStore(store.getPath(), "changeit");
		// the user was authenticated by the web app: no password over SSL
		ConnectionImpl c = (ConnectionImpl) factory.getConnection(spec("baanlogin_ssl", "alice", ""));
		// The user name in the metadata shows the server accepted the user from the spec although
		// the password was empty.
		assertEquals("alice", c.getMetaData().getUserName());
		c.close();
	}

	@Test
	public void failsWithItsMessage() throws Exception {
		// Each expected text may come from the exception or its cause: a wrong password by two
		// activation types, a failed ticket, an unreachable EA backend, an unknown connection
		// point and a company number the server lacks.
		assertFails(spec("baanlogin", "alice", "wrong"), "Login incorrect for alice");
		assertFails(spec("rexec", "alice", "wrong"), "Login incorrect");
		assertFails(spec("socket_ticket", "", "wrong"), "reason: Activation failure");
		assertFails(spec("EA:bad", "", ""), "Invalid backend reference: localhost:1");
		assertFails(new ConnectionSpecImpl("NOPE"), "Connectionpoint: NOPE not defined");
		ConnectionSpecImpl unknownCompany = spec("socket", "alice", "");
		unknownCompany.setBdeManagerCompany(10000);
		assertFails(unknownCompany, "reason: Company not available");
	}

	/**
	 * A connection that opens anyway is closed before fail, so it does not linger into later
	 * checks; fail's AssertionError is not a ResourceException and passes through the catch.
	 */
	private void assertFails(ConnectionSpecImpl spec, String message) {
		try {
			factory.getConnection(spec).close();
			fail(spec.toString());
		} catch (ResourceException e) {
			// When there is no cause, only the top-level message is searched.
			String all = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
			assertTrue(all, all.contains(message));
		}
	}

	@Test
	public void resolvesConnectionPoints() throws Exception {
		File points = tmp.newFile("connectionpoints.xml");
		// The file defines point LN with an rexec activation and alias LN_100, which links to it
		// with company 100, so the spec must take host, port and credentials from LN through the
		// alias.
		Files.write(points.toPath(), bytes("<connectionpoints><connectionpoint name='LN' host='127.0.0.1' port='"
				+ standIn.getPort() + "'><activation type='rexec' user='alice' password='secret' bse='/erp'"
				+ " bshell='bshell'/></connectionpoint><alias name='LN_100' linkto='LN' company='100'/>"
				+ "</connectionpoints>"));
		factory.setLocation(points.getPath());
		ConnectionImpl c = (ConnectionImpl) factory.getConnection(new ConnectionSpecImpl("LN_100"));
		// A return value of 0 shows that login and the BDE call both worked through the alias.
		assertEquals(0, bde(c, "Item", "list", "<request/>").getReturnValue());
		c.close();
	}

	@Test
	public void resolvesAnotherConnectionPointWithItsOwnCredentials() throws Exception {
		File points = tmp.newFile("points.xml");
		Files.write(points.toPath(), bytes("<connectionpoints>"
				+ "<connectionpoint name='A' host='a' port='1'><activation type='rexec' company='100' user='alice' password='secret'/></connectionpoint>"
				+ "<connectionpoint name='B' host='b' port='2'><activation type='rexec' company='200' user='bob' password='other'/></connectionpoint>"
				+ "<alias name='A_300' linkto='A' company='300'/></connectionpoints>"));
		// The manager is loaded on its own and no connection is opened, so hosts a and b are only
		// read as values and never contacted.
		ConnectionPointsManager manager = new ConnectionPointsManager();
		manager.setConnectionPointsLocation(points.getPath());
		manager.load();
		ConnectionSpecImpl spec = new ConnectionSpecImpl("A_300");
		spec.setConnectionPointsManager(manager);
		// Through alias A_300 the spec takes company, user and password from A and 300 as BDE
		// manager company; after switching to B it takes all of B's values and the manager company
		// reads -1.
		assertEquals("100 alice secret 300", spec.getCompany() + " " + spec.getUser() + " " + spec.getPassword() + " " + spec.getBdeManagerCompany());
		spec.setConnectionPoint("B");
		assertEquals("200 bob other -1", spec.getCompany() + " " + spec.getUser() + " " + spec.getPassword() + " " + spec.getBdeManagerCompany());
		// Values the caller sets stay.
		spec.setCompany(500);
		spec.setUser("carol");
		spec.setPassword("pw");
		spec.setConnectionPoint("A");
		// Switching back to A keeps the three values set by hand, while the backend, which was not
		// set, now comes from A's host.
		assertEquals("500 carol pw a", spec.getCompany() + " " + spec.getUser() + " " + spec.getPassword() + " " + spec.getBackend());
	}

	@Test
	public void mapsPrincipalsOnErpUsers() throws Exception {
		File folder = tmp.newFolder("map");
		Files.write(new File(folder, "principals.txt").toPath(), bytes("# host user erpUser erpPassword\n* web alice secret\n"));
		// setMapFile gets only a resource name, and the factory is built while a loader over the
		// folder is the context class loader; finally restores the previous loader so later code
		// sees no change.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toURI().toURL() }, previous));
		try {
			ManagedConnectionFactoryImpl managedFactory = new ManagedConnectionFactoryImpl();
			managedFactory.setMapFile("principals.txt");
			// This replaces the field set in setUp, so tearDown destroys this factory.
			factory = (ConnectionFactoryImpl) managedFactory.createConnectionFactory();
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
		// The mapped principal logs in with an empty password, while an unmapped one keeps its own
		// name and is refused.
		ConnectionImpl c = (ConnectionImpl) factory.getConnection(spec("baanlogin", "web", ""));
		assertEquals("alice", c.getMetaData().getUserName());
		c.close();
		assertFails(spec("baanlogin", "other", ""), "Login incorrect for other");
	}

	@Test
	public void poolsSharesAndDestroysConnections() throws Exception {
		ConnectionSpecImpl spec = spec("socket", "alice", "");
		// One connection with two references allows one physical connection to serve both
		// requests: the second request is marked as taken from the pool, and the pool entry shows
		// one active bshell and one waiting thread.
		spec.setTimerDelay(1);
		spec.setMaxConnections(1);
		spec.setMaxReferences(2);
		ConnectionImpl first = (ConnectionImpl) factory.getConnection(spec);
		ConnectionImpl shared = (ConnectionImpl) factory.getConnection(spec);
		assertFalse(first.isTakenFromPool());
		assertTrue(shared.isTakenFromPool());
		assertEquals(1, factory.getPoolStatistics().size());
		assertEquals(1, factory.getPoolStatistics().get(0).getActiveBshells());
		assertEquals(1, factory.getPoolStatistics().get(0).getWaitingThreads());
		first.close();
		shared.close();
		// Closing both references returns the one bshell to the pool as idle, and the next request
		// reuses it.
		assertEquals(1, factory.getPoolStatistics().get(0).getIdleBshells());
		ConnectionImpl reused = (ConnectionImpl) factory.getConnection(spec);
		assertTrue(reused.isTakenFromPool());
		reused.close();
		Thread.sleep(1500); // the idle timer destroys it
		// Once the idle timer has removed the pool entry, the next request opens a new connection,
		// and destroy stops even a connection that is still open.
		assertTrue(factory.getPoolStatistics().isEmpty());
		ConnectionImpl fresh = (ConnectionImpl) factory.getConnection(spec);
		assertFalse(fresh.isTakenFromPool());
		factory.destroy();
		assertFalse(fresh.isRunning());
	}

	@Test
	public void sharesNoConnectionBetweenTenants() throws Exception {
		// Although references are left over, the clone differs only by tenant and still gets a new
		// connection, so each tenant has its own pool entry.
		ConnectionSpecImpl spec = spec("socket", "alice", "");
		spec.setMaxConnections(1);
		spec.setMaxReferences(5);
		spec.setTenant("a");
		ConnectionImpl a = (ConnectionImpl) factory.getConnection(spec);
		ConnectionSpecImpl other = (ConnectionSpecImpl) spec.clone();
		other.setTenant("b");
		ConnectionImpl b = (ConnectionImpl) factory.getConnection(other);
		assertFalse(b.isTakenFromPool());
		assertEquals(2, factory.getPoolStatistics().size());
		a.close();
		b.close();
	}

	@Test
	public void reusesPooledConnectionsOnlyForSamePasswordAndTenant() throws Exception {
		// The first connection goes back to the pool; a clone with a wrong password must log in
		// and fail instead of taking it, and a clone without a tenant must open a connection of
		// its own.
		ConnectionSpecImpl spec = spec("baanlogin", "alice", "secret");
		spec.setTimerDelay(5);
		spec.setTenant("a");
		factory.getConnection(spec).close();
		ConnectionSpecImpl wrong = (ConnectionSpecImpl) spec.clone();
		wrong.setPassword("wrong");
		assertFails(wrong, "Login incorrect for alice");
		ConnectionSpecImpl noTenant = (ConnectionSpecImpl) spec.clone();
		noTenant.setTenant(null);
		ConnectionImpl c = (ConnectionImpl) factory.getConnection(noTenant);
		assertFalse(c.isTakenFromPool());
		c.close();
	}

	@Test
	public void bdeInteractionAnswersOrThrows() throws Exception {
		for (ConnectionImpl c : bothPaths()) {
			// A well-formed request is echoed with return value 0, while a cut-off one throws
			// BDEException with return value 1 and a result naming Order.create.
			BDEResponseRecord response = bde(c, "Order", "create", "<request><Order><id>7</id></Order></request>");
			assertEquals(0, response.getReturnValue());
			assertTrue(text(response.getResponse()).contains("<Order><id>7</id></Order>"));
			try {
				bde(c, "Order", "create", "<request><Order>");
				fail();
			} catch (BDEException e) {
				assertEquals(1, e.getReturnValue());
				assertTrue(text(e.getResult()).contains("<messageReferenceInfo>Order.create</messageReferenceInfo>"));
			}
			c.close();
		}
	}

	@Test
	public void executesDllAndSql() throws Exception {
		for (ConnectionImpl c : bothPaths()) {
			Vector<String> errors = new Vector<String>();
			// The call adds the in parameters 2 and 3 and returns 5, and the out parameter c is
			// expected back as 2.
			String result = text(c.executeBaanDll(bytes("<dllcall dll='otccom' function='add' returnType='long'>"
					+ "<parameter name='a' scope='in' type='long'>2</parameter>"
					+ "<parameter name='b' scope='in' type='long'>3</parameter>"
					+ "<parameter name='c' scope='out' type='long'/></dllcall>"), errors));
			assertTrue(errors.isEmpty());
			assertTrue(result, result.contains("<return type=\"long\">5</return>"));
			assertTrue(result, result.contains("<parameter name=\"c\" scope=\"out\" type=\"long\">2</parameter>"));
			// A call without a dll attribute does not throw; its error text is added to the errors
			// vector, which was empty until now.
			c.executeBaanDll(bytes("<dllcall function='f'/>"), errors);
			assertEquals(1, errors.size());
			assertTrue(errors.get(0), errors.get(0).endsWith("DLL call without dll or function"));
			// The query's bpid parameter C1 is expected back as the one row.
			result = text(c.executeSQLQuery(bytes("<query id='q'><text>select tccom100.bpid from tccom100</text>"
					+ "<parameters><bpid>C1</bpid></parameters></query>"), errors));
			assertTrue(result, result.contains("<row><bpid>C1</bpid></row>"));
			c.close();
		}
	}

	@Test
	public void writesAndReadsServerFiles() throws Exception {
		byte[] data = new byte[20000];
		// The cast wraps every 256, so each byte value occurs in the 20000 bytes written.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		for (ConnectionImpl c : bothPaths()) {
			// The file is written with a leading slash and read without one, and both land under
			// the server's folder; a path going up with ../ is refused with an IOException
			// carrying this message.
			try (OutputStream out = c.openForWrite("/reports/r1.bin", false)) {
				out.write(data);
			}
			assertArrayEquals(data, Files.readAllBytes(new File(standIn.getFolder(), "reports/r1.bin").toPath()));
			try (InputStream in = c.openForRead("reports/r1.bin", false)) {
				// The buffer is one byte longer than the data, and reading stops when read returns
				// 0 or -1, so a length of exactly 20000 also shows that nothing follows the data.
				byte[] read = new byte[data.length + 1];
				int length = 0;
				for (int n; (n = in.read(read, length, read.length - length)) > 0;) {
					length += n;
				}
				assertEquals(data.length, length);
			}
			try {
				c.openForRead("../outside", false);
				fail();
			} catch (java.io.IOException e) {
				assertEquals("Open of server file failed", e.getMessage());
			}
			c.close();
		}
	}

	@Test
	public void readsServerFilesFromTwoThreads() throws Exception {
		Files.write(new File(standIn.getFolder(), "two.bin").toPath(), new byte[50000]);
		// a factory of its own: a hung connection would hang the factory's destroy
		ConnectionImpl c = (ConnectionImpl) new ConnectionFactoryImpl().getConnection(spec("socket", "alice", ""));
		ExecutorService threads = Executors.newFixedThreadPool(2);
		for (int i = 0; i < 10; i++) {
			List<Future<Integer>> reads = new ArrayList<Future<Integer>>();
			// Two streams on the one connection are read at the same time, ten rounds in all; each
			// must return all 50000 bytes within 20 seconds, so the two streams' data must not mix
			// or stall.
			for (InputStream in : new InputStream[] { c.openForRead("two.bin", false), c.openForRead("two.bin", false) }) {
				reads.add(threads.submit(() -> {
					int length = 0;
					for (int n; (n = in.read(new byte[4096])) > 0;) {
						length += n;
					}
					in.close();
					return length;
				}));
			}
			for (Future<Integer> read : reads) {
				assertEquals(50000, (int) read.get(20, TimeUnit.SECONDS));
			}
		}
		threads.shutdown();
		c.close();
	}

	@Test
	public void runsLocalTransactions() throws Exception {
		for (ConnectionImpl c : bothPaths()) {
			// begin and commit succeed; a rollback after the commit is expected to throw
			// LocalTransactionException reporting -1 from the abort.
			LocalTransaction transaction = c.getLocalTransaction();
			transaction.begin();
			transaction.commit();
			try {
				transaction.rollback();
				fail();
			} catch (javax.resource.spi.LocalTransactionException e) {
				assertEquals("Local transaction abort returned -1", e.getMessage());
			}
			c.close();
		}
	}

	@Test
	public void callsRestAndDispatchesBodV2() throws Exception {
		for (ConnectionImpl c : bothPaths()) {
			// The call is described by JSON with method, uri and a header map keyed by lower-case
			// name; the body is echoed with status 201, and the header comes back with its slash
			// written as \/.
			RestResponse rest = c.executeRestCall(bytes("{\"method\":\"POST\",\"uri\":\"/api/orders\",\"headers\":"
					+ "{\"content-type\":{\"name\":\"Content-Type\",\"values\":[\"text/plain\"]}}}"), bytes("order 1"));
			assertEquals(201, rest.getHTTPStatusCode());
			assertEquals("order 1", text(rest.getBody()));
			assertTrue(text(rest.getHeaders()).contains("\"values\":[\"text\\/plain\"]"));
			// A BOD with a tenant is accepted with 202 and named by its root element, while empty
			// JSON with a cut-off BOD gives 400.
			BODResponse bod = c.executeBODV2(bytes("{\"tenant\":\"t1\"}"), bytes("<SyncItem/>"));
			assertEquals(202, bod.getHTTPStatusCode());
			assertTrue(text(bod.getResponse()).contains("\"bod\":\"SyncItem\""));
			assertEquals(400, c.executeBODV2(bytes("{}"), bytes("<SyncItem>")).getHTTPStatusCode());
			c.close();
		}
	}

	@Test
	public void receivesPublishedBdeEvents() throws Exception {
		// Passing an ActivationSpecBDE makes the connection listen for published events on a port
		// stored back into the spec; publishing before activateListener returns -1, and afterwards
		// the message is delivered once and the callback's 0 is returned.
		ActivationSpecBDE spec = new ActivationSpecBDE();
		ConnectionImpl c = (ConnectionImpl) factory.getConnection(spec);
		assertNotSame(0, spec.getPort());
		assertEquals(-1, ErpStandIn.publish("127.0.0.1", spec.getPort(), bytes("<early/>")));
		List<String> received = new Vector<String>();
		// add on a Vector always returns true, so the callback returns 0 for each message it
		// stores.
		c.activateListener(message -> received.add(text(message)) ? 0 : -1);
		assertEquals(0, ErpStandIn.publish("127.0.0.1", spec.getPort(), bytes("<SalesOrder id='1'/>")));
		assertEquals(Collections.singletonList("<SalesOrder id='1'/>"), received);
		c.close();
	}

	@Test
	public void mapsActivationTypesOnConnectionMethods() {
		// Types and method numbers pair by index: rexec and execbaan give 1, socketout, socket and
		// the empty type give 3, socket_sso and socket_ticket give 7, and the EA: prefix gives 5.
		String[] types = { "rexec", "execbaan", "baanlogin", "baanlogin_sso", "baanlogin_ssl", "socketout", "socket",
				"", "socket_sso", "socket_ticket", "socketin", "EA:x" };
		int[] methods = { 1, 1, 2, 6, 8, 3, 3, 3, 7, 7, 4, 5 };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], methods[i], spec(types[i], "", "").getConnectionMethod());
		}
		assertSame(ActivationSpecBDE.class, new ActivationSpecBDE().getClass());
	}
}
