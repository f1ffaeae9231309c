package com.branerix.erpln.protocol;

/**
 * One attribute of a DS message: its number (type) and a value that is an int, a string, a byte
 * block or a list of shorts.
 */
public class DsAttribute {
	private int m_type;

	private Object m_value;

	public DsAttribute(final int type) {
		m_type = type;
	}

	public int getType() {
		return m_type;
	}

	public Object getValue() {
		return m_value;
	}

	/**
	 * 0 when the value is no int.
	 */
	public int getValueInt() {
		return m_value instanceof Integer ? ((Integer) m_value).intValue() : 0;
	}

	public String getValueString() {
		return m_value instanceof String ? (String) m_value : null;
	}

	public byte[] getValueVoid() {
		return m_value instanceof byte[] ? (byte[]) m_value : null;
	}

	public short[] getValueShorts() {
		return m_value instanceof short[] ? (short[]) m_value : null;
	}

	public void setValue(final int value) {
		m_value = Integer.valueOf(value);
	}

	public void setValue(final String value) {
		m_value = value;
	}

	public void setValue(final byte[] value) {
		m_value = value;
	}

	public void setValue(final short[] value) {
		m_value = value;
	}

	/**
	 * Answers a resource request; this client holds no resources, so the reply names the
	 * requested resource (attribute 246) without a value.
	 */
	public static DsMessage getResource(final DsMessage request) {
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		final DsAttribute name = request.getAttribute(246);
		if (name != null) {
			reply.addAttribute(name);
		}
		return reply;
	}
}
