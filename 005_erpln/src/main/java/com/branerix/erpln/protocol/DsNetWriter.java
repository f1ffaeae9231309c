package com.branerix.erpln.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Writes DS messages. Frame: family, type, pid, object id (ints), reply flag (boolean), name
 * (UTF), attribute count (int), then per attribute its number (int), a kind byte and the value:
 * 0 none, 1 int, 2 string (int length + UTF-8 bytes), 3 bytes (int length + bytes), 4 shorts (int
 * count + shorts).
 */
public class DsNetWriter {
	private DataOutputStream m_os;

	public DsNetWriter(final DataOutputStream os) {
		m_os = os;
	}

	public synchronized void writeMessage(final DsMessage message) throws IOException {
		m_os.writeInt(message.getFamily());
		m_os.writeInt(message.getType());
		m_os.writeInt(message.getPid());
		m_os.writeInt(message.getObjectId());
		m_os.writeBoolean(message.expectReply());
		m_os.writeUTF(message.getName());
		m_os.writeInt(message.getAttributes().size());
		for (final Enumeration<DsAttribute> e = message.getAttributes().elements(); e.hasMoreElements();) {
			final DsAttribute attr = e.nextElement();
			final Object value = attr.getValue();
			m_os.writeInt(attr.getType());
			if (value instanceof Integer) {
				m_os.writeByte(1);
				m_os.writeInt(((Integer) value).intValue());
			} else if (value instanceof String) {
				m_os.writeByte(2);
				writeBlock(((String) value).getBytes("UTF-8"));
			} else if (value instanceof byte[]) {
				m_os.writeByte(3);
				writeBlock((byte[]) value);
			} else if (value instanceof short[]) {
				final short[] shorts = (short[]) value;
				m_os.writeByte(4);
				m_os.writeInt(shorts.length);
				for (final short s : shorts) {
					m_os.writeShort(s);
				}
			} else {
				m_os.writeByte(0);
			}
		}
		m_os.flush();
	}

	private void writeBlock(final byte[] data) throws IOException {
		m_os.writeInt(data.length);
		m_os.write(data);
	}
}
