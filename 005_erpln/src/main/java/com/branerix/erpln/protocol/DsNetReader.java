/*
 * Rebuilds a DsMessage from the frame DsNetWriter writes. It reads four header ints, the reply
 * flag and the name, then a counted list of attributes, each decoded by its kind byte into an int,
 * string, byte block or short array.
 */
package com.branerix.erpln.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the DS messages that DsNetWriter writes.
 */
public class DsNetReader implements NetReader {
	private DataInputStream m_is;

	public DsNetReader(final DataInputStream is) {
		m_is = is;
	}

	public DsMessage readMessage() throws IOException {
		final DsMessage message = new DsMessage(m_is.readInt(), m_is.readInt(), m_is.readInt(), m_is.readInt());
		message.setExpectReply(m_is.readBoolean());
		message.setName(m_is.readUTF());
		for (int count = m_is.readInt(); count > 0; count--) {
			final DsAttribute attr = new DsAttribute(m_is.readInt());
			// Kind 0 and any unknown kind leave the value null; the attribute is still added.
			switch (m_is.readByte()) {
			case 1:
				attr.setValue(m_is.readInt());
				break;
			case 2:
				attr.setValue(new String(readBlock(), "UTF-8"));
				break;
			case 3:
				attr.setValue(readBlock());
				break;
			case 4:
				final short[] shorts = new short[m_is.readInt()];
				for (int i = 0; i < shorts.length; i++) {
					shorts[i] = m_is.readShort();
				}
				attr.setValue(shorts);
				break;
			default:
				break;
			}
			message.addAttribute(attr);
		}
		return message;
	}

	private byte[] readBlock() throws IOException {
		final byte[] data = new byte[m_is.readInt()];
		// readFully blocks until the whole block arrives and throws EOFException if the stream
		// ends first.
		m_is.readFully(data);
		return data;
	}
}
