package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Waits on a port for the backend to connect and publish (socket path, one message server per
 * connection), answers its publication init with the metadata of the activated listener and hands
 * each published BDE to the consumer.
 */
public class Listener extends Thread {
	private ServerSocket m_serverSocket;

	private BDEConsumer m_consumer;

	private byte[] m_metaData = new byte[0];

	private Vector<MessageServer> m_servers = new Vector<MessageServer>();

	private volatile boolean m_running = true;

	private static Logger LOG = Logger.getLogger(Listener.class);

	public Listener(final int port) throws IOException {
		super("Listener");
		m_serverSocket = new ServerSocket(port);
		setDaemon(true);
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	public boolean isRunning() {
		return m_running;
	}

	@Override
	public void run() {
		while (m_running) {
			Socket socket = null;
			try {
				socket = m_serverSocket.accept();
				final MessageServer server = new SockMessageServer(socket, null);
				server.setListener(this);
				m_servers.add(server);
				server.start();
			} catch (final IOException e) {
				if (socket != null) {
					try {
						socket.close();
					} catch (final IOException ignored) {
						// already failing, nothing more to do
					}
				}
				if (m_running) {
					LOG.error("Listener on port " + getPort() + " failed", e);
					m_running = false;
				}
			}
		}
	}

	public synchronized void setConsumer(final BDEConsumer consumer, final byte[] metaData) {
		m_consumer = consumer;
		m_metaData = metaData;
	}

	public synchronized byte[] getMetaData() {
		return m_metaData;
	}

	/**
	 * The consumer's status goes back to the backend; without a consumer it is -1.
	 */
	public int onBDEMessage(final byte[] bdeData) {
		final BDEConsumer consumer;
		synchronized (this) {
			consumer = m_consumer;
		}
		return consumer == null ? -1 : consumer.onBDEMessage(bdeData);
	}

	public void removeMessageServer(final MessageServer server) {
		m_servers.remove(server);
	}

	public void stopListener() {
		m_running = false;
		try {
			m_serverSocket.close();
		} catch (final IOException e) {
			// Nothing
		}
		for (final MessageServer server : new Vector<MessageServer>(m_servers)) {
			server.stopServer();
		}
		m_servers.clear();
	}
}
