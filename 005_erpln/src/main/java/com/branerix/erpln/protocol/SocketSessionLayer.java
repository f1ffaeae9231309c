package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.ActivationSpecImpl;
import com.branerix.erpln.jca.BDEConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Session with a backend program that listens on a socket (socket, socket_sso, socket_ticket and
 * external activation): requests go out through SockConnector, replies come in through
 * SockReader. For socketin it is the other way round: a Listener waits on the port for the backend
 * to connect and publish.
 */
public class SocketSessionLayer implements SessionLayer {
	private static Logger LOG = Logger.getLogger(SocketSessionLayer.class);

	private MessageServer m_mesServer;

	private Listener m_listener;

	public SocketSessionLayer() {
	}

	public void connect(final ConnectionConfig config) throws BaanConnectionException {
		LOG.info("Setup connection: HOST='" + config.getBackend() + "', TYPE='" + config.getConnectionMethodString()
				+ "(" + config.getPort() + ")'");
		if (config.getConnectionMethod() == ConnectionConfig.SOCKETIN) {
			try {
				m_listener = new Listener(config.getPort());
			} catch (final IOException e) {
				throw new BaanConnectionException("Cannot listen on port: " + config.getPort(), BaanConnectionException.HOST_ERROR);
			}
			// port 0 lets the system choose; the spec then tells which one
			if (config instanceof ActivationSpecImpl) {
				((ActivationSpecImpl) config).setPort(m_listener.getPort());
			}
			m_listener.start();
			return;
		}
		Socket socket = null;
		try {
			socket = new Socket(config.getBackend(), config.getPort());
			socket.setTcpNoDelay(true);
			m_mesServer = new SockMessageServer(socket, config);
		} catch (final IOException e) {
			LOG.error("Connect with " + config.getBackend() + " (port=" + config.getPort() + ") failed", e);
			if (socket != null) {
				try {
					socket.close();
				} catch (final IOException ignored) {
					// already failing, nothing more to do
				}
			}
			throw new BaanConnectionException("Connect failed with host: " + config.getBackend() + " and port: "
					+ config.getPort(), BaanConnectionException.HOST_ERROR);
		}
		m_mesServer.start();
		try {
			m_mesServer.initProtocol(CLIENT_PROTOCOL_VERSION, config);
		} catch (final BaanConnectionException ex) {
			LOG.error("initProtocol failed", ex);
			close();
			throw ex;
		}
	}

	/**
	 * Connects and initialises the protocol once, which checks the login, then closes again.
	 */
	public void validate(final ConnectionConfig config) throws BaanConnectionException {
		connect(config);
		close();
	}

	public void close() {
		if (m_listener != null) {
			m_listener.stopListener();
			m_listener = null;
		}
		if (m_mesServer != null) {
			m_mesServer.stopServer();
			m_mesServer = null;
		}
	}

	public JcaHandler getBdeManager(final int channel) throws BaanConnectionException {
		return getServer().getBdeManager(channel);
	}

	public InputStream openForRead(final String path, final boolean writeLocked, final boolean persistent)
			throws IOException, BaanConnectionException {
		return getServer().openForRead(path, writeLocked, persistent);
	}

	public OutputStream openForWrite(final String path, final boolean writeLocked) throws IOException,
			BaanConnectionException {
		return getServer().openForWrite(path, writeLocked);
	}

	private MessageServer getServer() throws BaanConnectionException {
		if (m_mesServer == null) {
			throw new BaanConnectionException("No outbound connection", BaanConnectionException.COMM_ERROR_HANDLER);
		}
		return m_mesServer;
	}

	public EISMetaData getMetaData() {
		return m_mesServer == null ? null : m_mesServer.getMetaData();
	}

	public String getStartupMessages() {
		return null;
	}

	public void activateListener(final BDEConsumer consumer, final byte[] metaData) throws BaanConnectionException {
		if (m_listener == null) {
			throw new BaanConnectionException("Listener can only be activated on an inbound connection", BaanConnectionException.COMM_ERROR_HANDLER);
		}
		m_listener.setConsumer(consumer, metaData);
	}

	public boolean isValid() {
		if (m_listener != null) {
			return m_listener.isRunning();
		}
		return m_mesServer != null && m_mesServer.isRunning();
	}
}
