package com.branerix.erpln.protocol;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A client object that the backend program creates in one of its processes (DS message type 23)
 * and then changes (types 7 and 24) or destroys (type 25). Its class number is m_type: 61 for
 * DsConnector, 62 for DsBdeConnector. Each class lists the attributes it accepts.
 */
public abstract class DsObject {
	protected int m_type;

	protected DsMessageServer m_msgServer;

	protected int m_objId;

	protected String m_name;

	public DsObject(final DsMessageServer msgServer, final int objId, final String name) {
		m_msgServer = msgServer;
		m_objId = objId;
		m_name = name;
	}

	/**
	 * Pairs of attribute number and attribute type, keyed by number.
	 */
	protected static Hashtable<Integer, Integer> createAttributeHashTable(final int[][] pairs) {
		final Hashtable<Integer, Integer> table = new Hashtable<Integer, Integer>();
		for (final int[] pair : pairs) {
			table.put(Integer.valueOf(pair[0]), Integer.valueOf(pair[1]));
		}
		return table;
	}

	protected abstract Hashtable getAttributeTable();

	protected abstract void initObject(DsMessage init) throws ThreeGLException;

	protected abstract int getProcessGroup();

	/**
	 * What the subclass left of the message must be attributes of this class.
	 */
	protected void changeObject(final DsMessage change) throws ThreeGLException {
		for (final Enumeration<Integer> e = change.getAttributes().keys(); e.hasMoreElements();) {
			final Integer attribute = e.nextElement();
			if (!getAttributeTable().containsKey(attribute)) {
				throw new ThreeGLException("Attribute " + attribute + " not supported by object " + m_name);
			}
		}
	}

	/**
	 * Called when the backend destroys the object or its process ends.
	 */
	protected void dispose() {
	}

	public int getObjectId() {
		return m_objId;
	}

	public void sendEvent(final DsMessage event, final boolean expectReply) {
		event.setObject(m_objId, getProcessGroup());
		event.setName(m_name);
		event.setExpectReply(expectReply);
		m_msgServer.sendEvent(event);
	}

	/**
	 * The object classes this client can create, as attribute 67.
	 */
	public static DsMessage getObjectClassList(final DsMessage request) {
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		final DsAttribute attr = new DsAttribute(67);
		attr.setValue(new short[] { 61, 62 });
		reply.addAttribute(attr);
		return reply;
	}

	/**
	 * The attribute pairs of the class named in attribute 67, flattened into attribute 7.
	 */
	public static DsMessage getObjectClass(final DsMessage request) {
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		final DsAttribute classAttr = request.getAttribute(67);
		final int objectClass = classAttr == null ? 0 : classAttr.getValueInt();
		final int[][] list = objectClass == 61 ? DsConnector.getAttributeList()
				: objectClass == 62 ? DsBdeConnector.getAttributeList() : new int[0][];
		final short[] pairs = new short[list.length * 2];
		for (int i = 0; i < list.length; i++) {
			pairs[2 * i] = (short) list[i][0];
			pairs[2 * i + 1] = (short) list[i][1];
		}
		final DsAttribute attr = new DsAttribute(7);
		attr.setValue(pairs);
		reply.addAttribute(attr);
		return reply;
	}

	/**
	 * Neither class has sub-objects: the reply is empty.
	 */
	public static DsMessage getSubObjectClass(final DsMessage request) {
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		return reply;
	}
}
