package com.branerix.erpln.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what the backend sends on the socket path and hands it on as a DS message, so the reply
 * handlers of both paths are the same. Every frame starts with the action code (see SessionLayer),
 * followed by its fields in a fixed order; a block is an int length (-1 for none) and its bytes:
 * <ul>
 * <li>15 init ack: return value, protocol version, identifier, product name, version (UTF)</li>
 * <li>17 BDE open ack: the new channel, or a negative failure code</li>
 * <li>4 file open ack: file id (negative on failure)</li>
 * <li>6 file read ack: file id, return value (0 data, 1 end of file, negative error), block</li>
 * <li>8 write ack, 10 close ack: file id, return value</li>
 * <li>19 BDE dispatch ack: channel, return value, response block</li>
 * <li>21, 23, 25 transaction acks, 27 BDE close ack, 29 BOD ack: channel, return value</li>
 * <li>2 DLL ack, 31 SQL ack: channel, error count, errors (UTF), result block</li>
 * <li>39 REST ack: channel, HTTP status, header block (JSON), body block</li>
 * <li>41 BOD v2 ack: channel, HTTP status, response block</li>
 * <li>32 publication init request: producer version; 34 publication BDE request: block</li>
 * </ul>
 */
public class SockReader implements NetReader {
	private DataInputStream m_is;

	public SockReader(final DataInputStream is) {
		m_is = is;
	}

	public DsMessage readMessage() throws IOException {
		final DsMessage message = new DsMessage();
		final int action = m_is.readInt();
		add(message, 353, action);
		switch (action) {
		case SessionLayer.IND_INIT_ACK:
			add(message, 52, m_is.readInt());
			add(message, 223, m_is.readInt());
			add(message, 15, m_is.readUTF());
			add(message, 200, m_is.readUTF());
			add(message, 62, m_is.readUTF());
			break;
		case SessionLayer.IND_BDE_OPEN_ACK:
			final int result = m_is.readInt();
			add(message, result < 0 ? 8 : 349, result);
			break;
		case SessionLayer.IND_FILE_OPEN_ACK:
		case SessionLayer.IND_PUBINIT_REQ:
			add(message, action == SessionLayer.IND_PUBINIT_REQ ? 223 : 349, m_is.readInt());
			break;
		case SessionLayer.IND_PUBBDE_REQ:
			add(message, 215, readBlock());
			break;
		case SessionLayer.IND_DLL_EXEC_ACK:
		case SessionLayer.IND_SQL_EXEC_ACK:
			add(message, 349, m_is.readInt());
			final StringBuffer errors = new StringBuffer();
			for (int count = m_is.readInt(); count > 0; count--) {
				errors.append(m_is.readUTF()).append(count > 1 ? "\n" : "");
			}
			if (errors.length() > 0) {
				add(message, 11, errors.toString());
			}
			add(message, 215, readBlock());
			break;
		default:
			// file id or channel, then the return value
			add(message, 349, m_is.readInt());
			add(message, 52, m_is.readInt());
			if (action == SessionLayer.IND_REST_ACK) {
				add(message, 216, readBlock());
			}
			if (action == SessionLayer.IND_FILE_READ_ACK || action == SessionLayer.IND_BDE_DISP_ACK
					|| action == SessionLayer.IND_REST_ACK || action == SessionLayer.IND_BODV2_ACK) {
				add(message, 215, readBlock());
			}
			break;
		}
		return message;
	}

	private byte[] readBlock() throws IOException {
		final int length = m_is.readInt();
		if (length < 0) {
			return null;
		}
		final byte[] data = new byte[length];
		m_is.readFully(data);
		return data;
	}

	private static void add(final DsMessage message, final int type, final Object value) {
		final DsAttribute attr = new DsAttribute(type);
		if (value instanceof Integer) {
			attr.setValue(((Integer) value).intValue());
		} else if (value instanceof String) {
			attr.setValue((String) value);
		} else {
			attr.setValue((byte[]) value);
		}
		message.addAttribute(attr);
	}
}
