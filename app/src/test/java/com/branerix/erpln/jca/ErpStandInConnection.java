/*
 * Setup order matters: the folder must exist before ErpStandIn gets a subfolder of it, and the
 * server must be started before its port is read for the factory and the spec. Teardown runs in
 * the reverse order and deletes the folder in finally, so the folder goes even when close, destroy
 * or stop throws; that exception is rethrown wrapped in an IllegalStateException.
 */
package com.branerix.erpln.jca;

import com.branerix.erpln.stubs.erp.ErpStandIn;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: the ERP stand-in on a loopback port and one socket connection to it, closed and
 * stopped after the test.
 */
public class ErpStandInConnection extends ExternalResource {
	private final TemporaryFolder mFolder = new TemporaryFolder();
	private ErpStandIn mStandIn;
	private ConnectionFactoryImpl mFactory;
	private ConnectionImpl mConnection;

	@Override
	protected void before() throws Throwable {
		mFolder.create();
		// Port 0 asks for any free port, which is why getPort is read only after start.
		mStandIn = new ErpStandIn(InetAddress.getByName("127.0.0.1"), 0, mFolder.newFolder("erp"),
				Collections.<String, String>emptyMap());
		mStandIn.start();
		mFactory = new ConnectionFactoryImpl(activation -> "tcp://127.0.0.1:" + mStandIn.getPort());
		ConnectionSpecImpl spec = new ConnectionSpecImpl("127.0.0.1", "socket", mStandIn.getPort(), "", "bshell", "", null, 0);
		spec.setUser("alice");
		spec.setPassword("");
		mConnection = (ConnectionImpl) mFactory.getConnection(spec);
	}

	@Override
	protected void after() {
		try {
			mConnection.close();
			mFactory.destroy();
			mStandIn.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			mFolder.delete();
		}
	}

	public ConnectionImpl get() {
		return mConnection;
	}
}
