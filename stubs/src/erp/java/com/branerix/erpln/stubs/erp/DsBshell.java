/*
 * Part of the ERP LN stand-in (see ErpStandIn): the DS path. It checks the rexec or BaanLogin
 * login, plays ipc_boot and the bshell handshake, then drives the adapter with DS messages: init,
 * a daemon process with its connector object, one object per BDE manager, and type 24 replies
 * computed by ErpBackend.
 */
package com.branerix.erpln.stubs.erp;

import com.branerix.erpln.protocol.DsAttribute;
import com.branerix.erpln.protocol.DsMessage;
import com.branerix.erpln.protocol.DsNetReader;
import com.branerix.erpln.protocol.DsNetWriter;
import com.branerix.erpln.protocol.SessionLayer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

class DsBshell {
	private static final int DAEMON_PID = 2;
	private static final int CONNECTOR_OBJECT = 1;

	private final ErpStandIn m_standIn;
	private final DataInputStream m_is;
	private final DataOutputStream m_os;
	private final ErpBackend m_backend;
	private final boolean m_tls;
	private DsNetWriter m_writer;
	private String m_user;

	DsBshell(final ErpStandIn standIn, final DataInputStream is, final DataOutputStream os, final ErpBackend backend,
			final boolean tls) {
		m_standIn = standIn;
		m_is = is;
		m_os = os;
		m_backend = backend;
		m_tls = tls;
	}

	void serve(final boolean baanLogin) throws IOException {
		if (!(baanLogin ? baanLogin() : rexec()) || !ipcBoot() || !bshell()) {
			return;
		}
		m_writer = new DsNetWriter(m_os);
		final DsNetReader reader = new DsNetReader(m_is);
		final DsMessage init = new DsMessage(DsMessage.FAMILY_REQUEST, 0, 1, 0);
		init.setExpectReply(true);
		m_writer.writeMessage(init);
		if (reader.readMessage().getFamily() != DsMessage.FAMILY_REPLY) {
			return;
		}
		final DsMessage process = new DsMessage(DsMessage.FAMILY_REQUEST, 1, DAEMON_PID, 0);
		add(process, 14, "ottstpjcadaemon");
		m_writer.writeMessage(process);
		final DsMessage connector = new DsMessage(DsMessage.FAMILY_REQUEST, 23, DAEMON_PID, CONNECTOR_OBJECT);
		add(connector, 67, 61);
		add(connector, 15, "connector");
		m_writer.writeMessage(connector);
		while (true) {
			final DsMessage message = reader.readMessage();
			if (message.getFamily() == DsMessage.FAMILY_EVENT && !handleEvent(message)) {
				return;
			}
		}
	}

	// ---- login, ipc_boot, bshell

	private boolean rexec() throws IOException {
		readString(); // handshake
		final String user = readString();
		final String password = readString();
		readString(); // script
		final boolean ok = m_standIn.checkLogin(user, password);
		writeString(ok ? "" : "Login incorrect");
		m_user = user;
		return ok;
	}

	/**
	 * Version 1 sends the encrypted user and password; version 2 (single sign-on) only a secret.
	 * Over TLS the user is trusted without a password.
	 */
	private boolean baanLogin() throws IOException {
		readString(); // "BaaNLogin"
		final short version = m_is.readShort();
		m_is.readShort(); // length
		m_is.readShort(); // cypher
		final String user = ErpStandIn.decrypt(readString());
		final String password = ErpStandIn.decrypt(readString());
		m_is.readShort(); // login type
		boolean ok;
		if (version == 1) {
			readString(); // script
			readString(); // ipc_boot version
			ok = user != null && password != null
					&& (m_standIn.checkLogin(user, password) || (m_tls && password.isEmpty()));
			m_user = user;
		} else {
			readString(); // application server
			readString(); // script
			m_user = password == null ? null : m_standIn.userOfTicket(password);
			ok = m_user != null;
		}
		m_os.writeShort(1);
		m_os.writeShort(0);
		m_os.writeShort(ok ? 0 : 1);
		writeString(ok ? "" : "Login incorrect for " + (version == 1 ? user : "single sign-on"));
		return ok;
	}

	private boolean ipcBoot() throws IOException {
		final int count = Integer.parseInt(readString());
		String bshell = "";
		for (int i = 0; i < count; i++) {
			bshell = readString(); // sent in reverse order: the bshell name comes last
		}
		writeString(bshell.length() > 0 ? "ipc_boot oke" : "no bshell name given");
		return bshell.length() > 0;
	}

	private boolean bshell() throws IOException {
		writeString("server oke");
		final String target = readString(); // backend!bshell
		final boolean ok = target.indexOf('!') > 0;
		writeString(ok ? "O.K." : "invalid bshell " + target);
		return ok && readString().equals("O.K.");
	}

	// ---- DS events of the connector and the BDE manager objects

	private boolean handleEvent(final DsMessage event) throws IOException {
		final int object = event.getObjectId();
		final int action = intValue(event, 353);
		final DsMessage reply = new DsMessage(DsMessage.FAMILY_REQUEST, 24, DAEMON_PID, object);
		add(reply, 353, action + 1);
		switch (action) {
		case SessionLayer.IND_INIT_REQ:
			add(reply, 52, 1);
			add(reply, 223, ErpStandIn.PROTOCOL_VERSION);
			add(reply, 15, m_user);
			add(reply, 200, ErpStandIn.PRODUCT);
			add(reply, 62, ErpStandIn.VERSION);
			break;
		case SessionLayer.IND_BDE_OPEN_REQ:
			final DsAttribute company = event.getAttribute(343);
			final int channel = m_backend.openBdeManager(company == null ? -1 : company.getValueInt());
			if (channel < 0) {
				add(reply, 8, channel);
				break;
			}
			final DsMessage create = new DsMessage(DsMessage.FAMILY_REQUEST, 23, DAEMON_PID, CONNECTOR_OBJECT + channel);
			add(create, 67, 62);
			add(create, 15, "bdemanager" + channel);
			m_writer.writeMessage(create);
			return true;
		case SessionLayer.IND_FILE_OPEN_REQ:
		case SessionLayer.IND_FILE_OPENP_REQ:
			add(reply, 353, SessionLayer.IND_FILE_OPEN_ACK);
			add(reply, 349, m_backend.openFile(event.getAttribute(246).getValueString(), intValue(event, 38)));
			break;
		case SessionLayer.IND_FILE_READ_REQ:
			final ErpBackend.Answer read = m_backend.readFile(intValue(event, 349));
			add(reply, 349, intValue(event, 349));
			add(reply, 52, read.returnValue);
			add(reply, 215, read.data);
			break;
		case SessionLayer.IND_FILE_WRITE_REQ:
			add(reply, 349, intValue(event, 349));
			add(reply, 52, m_backend.writeFile(intValue(event, 349), event.getAttribute(215).getValueVoid()));
			break;
		case SessionLayer.IND_FILE_CLOSE_REQ:
			add(reply, 349, intValue(event, 349));
			add(reply, 52, m_backend.closeFile(intValue(event, 349)));
			break;
		case SessionLayer.IND_CONNECTOR_CLOSE_REQ:
			m_writer.writeMessage(new DsMessage(DsMessage.FAMILY_REQUEST, 10, DAEMON_PID, 0));
			return false;
		default:
			handleBdeEvent(event, action, reply);
			break;
		}
		m_writer.writeMessage(reply);
		if (action == SessionLayer.IND_BDE_CLOSE_REQ) {
			m_writer.writeMessage(new DsMessage(DsMessage.FAMILY_REQUEST, 25, DAEMON_PID, object));
		}
		return true;
	}

	private void handleBdeEvent(final DsMessage event, final int action, final DsMessage reply) throws IOException {
		final byte[] data = bytes(event, 215);
		final byte[] header = bytes(event, 216);
		ErpBackend.Answer answer = new ErpBackend.Answer();
		switch (action) {
		case SessionLayer.IND_BDE_DISP_REQ:
			answer = m_backend.dispatchBde(event.getAttribute(246).getValueString(),
					event.getAttribute(244).getValueString(), data);
			break;
		case SessionLayer.IND_LOC_START_REQ:
		case SessionLayer.IND_LOC_ABORT_REQ:
		case SessionLayer.IND_LOC_COMMIT_REQ:
			answer.returnValue = m_backend.transaction(event.getObjectId(), action == SessionLayer.IND_LOC_START_REQ);
			break;
		case SessionLayer.IND_BDE_CLOSE_REQ:
			break;
		case SessionLayer.IND_BOD_DISP_REQ:
			answer.returnValue = m_backend.dispatchBod(header, data);
			break;
		case SessionLayer.IND_DLL_EXEC_REQ:
		case SessionLayer.IND_SQL_EXEC_REQ:
			answer = action == SessionLayer.IND_DLL_EXEC_REQ ? m_backend.executeDll(data) : m_backend.executeQuery(data);
			for (final String error : answer.errors) {
				final DsMessage message = new DsMessage(DsMessage.FAMILY_REQUEST, 20, DAEMON_PID, 0);
				add(message, 36, 3);
				add(message, 11, error);
				m_writer.writeMessage(message);
			}
			break;
		case SessionLayer.IND_REST_REQ:
			answer = m_backend.executeRest(header, data);
			add(reply, 216, answer.headers);
			break;
		case SessionLayer.IND_BODV2_REQ:
			answer = m_backend.dispatchBodV2(header, data);
			break;
		default:
			throw new IOException("Unknown action " + action);
		}
		add(reply, 52, answer.returnValue);
		if (answer.data != null) {
			add(reply, 215, answer.data);
		}
	}

	// ---- helpers

	private static void add(final DsMessage message, final int type, final Object value) {
		final DsAttribute attr = new DsAttribute(type);
		if (value instanceof Integer) {
			attr.setValue(((Integer) value).intValue());
		} else if (value instanceof String) {
			attr.setValue((String) value);
		} else {
			attr.setValue(value == null ? new byte[0] : (byte[]) value);
		}
		message.addAttribute(attr);
	}

	private static int intValue(final DsMessage message, final int type) {
		final DsAttribute attr = message.getAttribute(type);
		return attr == null ? 0 : attr.getValueInt();
	}

	private static byte[] bytes(final DsMessage message, final int type) {
		final DsAttribute attr = message.getAttribute(type);
		return attr == null ? null : attr.getValueVoid();
	}

	private String readString() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = m_is.read()) > 0) {
			bytes.write(b);
		}
		if (b < 0) {
			throw new IOException("Connection closed");
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private void writeString(final String value) throws IOException {
		m_os.write((value + "\0").getBytes(StandardCharsets.UTF_8));
		m_os.flush();
	}
}
