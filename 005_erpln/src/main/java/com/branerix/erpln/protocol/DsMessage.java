package com.branerix.erpln.protocol;

import java.util.Hashtable;

/**
 * One DS message: a header (family, type, process id, object id, reply flag, name) and attributes
 * keyed by attribute number. Families: 1 request of the backend program, 2 reply, 3 error reply,
 * 4 signal, 5 event of a client object, 7 echo. DsNetWriter and DsNetReader give its wire form.
 */
public class DsMessage implements Cloneable {
	public static final int FAMILY_REQUEST = 1;

	public static final int FAMILY_REPLY = 2;

	public static final int FAMILY_ERROR_REPLY = 3;

	public static final int FAMILY_SIGNAL = 4;

	public static final int FAMILY_EVENT = 5;

	public static final int FAMILY_ECHO = 7;

	private int m_family;

	private int m_type;

	private int m_pid;

	private int m_objId;

	private boolean m_expectReply;

	private String m_name = "";

	private Hashtable<Integer, DsAttribute> m_attributes = new Hashtable<Integer, DsAttribute>();

	public DsMessage() {
	}

	public DsMessage(final int family, final int type, final int pid, final int objId) {
		m_family = family;
		m_type = type;
		m_pid = pid;
		m_objId = objId;
	}

	public Hashtable<Integer, DsAttribute> getAttributes() {
		return m_attributes;
	}

	public DsAttribute getAttribute(final int type) {
		return m_attributes.get(Integer.valueOf(type));
	}

	public void addAttribute(final DsAttribute attr) {
		m_attributes.put(Integer.valueOf(attr.getType()), attr);
	}

	public int getFamily() {
		return m_family;
	}

	public int getType() {
		return m_type;
	}

	public int getPid() {
		return m_pid;
	}

	public int getObjectId() {
		return m_objId;
	}

	public void setObject(final int objId, final int pid) {
		m_objId = objId;
		m_pid = pid;
	}

	public String getName() {
		return m_name;
	}

	public void setName(final String name) {
		m_name = name == null ? "" : name;
	}

	public boolean expectReply() {
		return m_expectReply;
	}

	public void setExpectReply(final boolean expectReply) {
		m_expectReply = expectReply;
	}

	public void setReply(final DsMessage request) {
		answer(FAMILY_REPLY, request);
	}

	public void setErrorReply(final DsMessage request) {
		answer(FAMILY_ERROR_REPLY, request);
	}

	private void answer(final int family, final DsMessage request) {
		m_family = family;
		m_type = request.m_type;
		m_pid = request.m_pid;
		m_objId = request.m_objId;
		m_name = request.m_name;
		m_expectReply = false;
	}

	/**
	 * A signal to a backend process, e.g. 1 to kill it.
	 */
	public void setSignal(final int signal, final int pid, final int objId) {
		m_family = FAMILY_SIGNAL;
		m_type = signal;
		m_pid = pid;
		m_objId = objId;
	}

	/**
	 * An event of a client object; DsObject.sendEvent fills in the object and process.
	 */
	public void setOleEvent() {
		m_family = FAMILY_EVENT;
		m_type = 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public DsMessage clone() {
		try {
			final DsMessage copy = (DsMessage) super.clone();
			copy.m_attributes = (Hashtable<Integer, DsAttribute>) m_attributes.clone();
			return copy;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers the backend's question for the attributes of an event: the action attribute (353)
	 * and, for each action, the attributes listed by the sending object class.
	 */
	public static DsMessage getEventClass(final DsMessage request) {
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		final DsAttribute attr = new DsAttribute(353);
		attr.setValue(new short[] { 353 });
		reply.addAttribute(attr);
		return reply;
	}
}
