/*
 * Runs a daemon thread that reads each frame through SockReader and routes it by the action in
 * attribute 353. Init acks, file acks and a failed BDE open go to the server's own reply handling,
 * and publication requests go to dispatchPubMessage. All other replies go to the JcaHandlerImpl
 * registered for the channel in attribute 349.
 */
package com.branerix.erpln.protocol;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Message server of the socket path: sends through a SockConnector and routes what SockReader
 * reads, replies for a channel to the BDE manager that owns it.
 */
public class SockMessageServer extends MessageServer {
	/**
	 * One handler per open channel; an entry is added on a successful BDE open ack and removed on
	 * a close ack.
	 */
	private Hashtable<Integer, JcaHandlerImpl> m_handlers = new Hashtable<Integer, JcaHandlerImpl>();

	private static Logger LOG = Logger.getLogger(SockMessageServer.class);

	public SockMessageServer(final Socket socket, final ConnectionConfig connectData) throws IOException {
		super(socket, new SockReader(new DataInputStream(socket.getInputStream())));
		m_connectData = connectData;
		setConnectorObject(new SockConnector(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))));
		setDaemon(true);
	}

	@Override
	public void run() {
		logConnectionData();
		while (m_running) {
			try {
				final DsMessage message = m_netReader.readMessage();
				try {
					dispatch(message);
				} catch (final ThreeGLException exception) {
					m_errors.add("Protocol error: " + exception.getMessage());
					signalException(exception);
				}
			} catch (final IOException iex) {
				// Read failures after the server stops running are not signalled.
				if (m_running) {
					signalException(iex);
				}
			}
		}
	}

	private void dispatch(final DsMessage message) throws ThreeGLException {
		final int action = message.getAttribute(353).getValueInt();
		final DsAttribute channel = message.getAttribute(349);
		switch (action) {
		case SessionLayer.IND_BDE_OPEN_ACK:
			// SockReader puts a failed open's negative code in attribute 8, so no channel means
			// failure, and the server's own reply handling receives it directly.
			if (channel == null) {
				dispatchReplyMessage(message);
			} else {
				final JcaHandlerImpl handler = new JcaHandlerImpl(this, (BdeConnector) m_connector, channel.getValueInt());
				m_handlers.put(Integer.valueOf(channel.getValueInt()), handler);
				setBdeManager(handler);
			}
			break;
		case SessionLayer.IND_INIT_ACK:
		case SessionLayer.IND_FILE_OPEN_ACK:
		case SessionLayer.IND_FILE_READ_ACK:
		case SessionLayer.IND_FILE_WRITE_ACK:
		case SessionLayer.IND_FILE_CLOSE_ACK:
			dispatchReplyMessage(message);
			break;
		case SessionLayer.IND_PUBINIT_REQ:
		case SessionLayer.IND_PUBBDE_REQ:
			dispatchPubMessage(message);
			break;
		default:
			final JcaHandlerImpl handler = channel == null ? null : m_handlers.get(Integer.valueOf(channel.getValueInt()));
			if (handler == null) {
				throw new ThreeGLException("Reply " + action + " for unknown BDE manager");
			}
			final DsAttribute errors = message.getAttribute(11);
			if (errors != null) {
				// SockReader joins the errors with newlines; splitting restores one entry per
				// error.
				for (final String error : errors.getValueString().split("\n")) {
					m_errors.add(error);
				}
			}
			if (action == SessionLayer.IND_BDE_CLOSE_ACK) {
				// The handler is dropped before the close ack is delivered, so any later reply for
				// that channel fails as unknown.
				m_handlers.remove(Integer.valueOf(channel.getValueInt()));
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("reply " + action + " for channel " + channel.getValueInt());
			}
			handler.dispatchReplyMessage(message);
			break;
		}
	}
}
