/*
 * Keeps the client objects that one backend process created, keyed by object id, and applies that
 * process's create, change and destroy messages to them. handleIncomingMessage builds and
 * registers objects and forwards changes. dispose tells every object to dispose and then forgets
 * them all, which for a DsBdeConnector reports its manager as closed.
 */
package com.branerix.erpln.protocol;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A process of the backend program and the client objects it created.
 */
public class DsProcess {
	private DsMessageServer m_msgServer;

	private int m_pid;

	private String m_name;

	/**
	 * Only stored and read here; nothing in this class acts on it.
	 */
	private boolean m_charmode;

	private Hashtable<Integer, DsObject> m_objects = new Hashtable<Integer, DsObject>();

	public DsProcess(final DsMessageServer msgServer, final int pid, final String name) {
		m_msgServer = msgServer;
		m_pid = pid;
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public boolean isCharmode() {
		return m_charmode;
	}

	public void setCharmode(final boolean charmode) {
		m_charmode = charmode;
	}

	public DsObject getObject(final int objId) {
		return m_objects.get(Integer.valueOf(objId));
	}

	public void removeObject(final DsObject obj) {
		m_objects.remove(Integer.valueOf(obj.getObjectId()));
	}

	public void dispose() {
		for (final Enumeration<DsObject> e = m_objects.elements(); e.hasMoreElements();) {
			e.nextElement().dispose();
		}
		m_objects.clear();
	}

	/**
	 * Type 23 creates an object of the class in attribute 67 (other classes, such as windows, are
	 * not shown and ignored), 7 and 24 change one, 25 destroys one; other types need no action.
	 */
	public DsMessage handleIncomingMessage(final DsMessage request) throws ThreeGLException {
		final int objId = request.getObjectId();
		switch (request.getType()) {
		case 23:
			final DsAttribute classAttr = request.getAttribute(67);
			final DsAttribute nameAttr = request.getAttribute(15);
			final String name = nameAttr == null ? "" : nameAttr.getValueString();
			DsObject obj = null;
			if (classAttr != null && classAttr.getValueInt() == 61) {
				final DsConnector connector = new DsConnector(m_msgServer, objId, name);
				connector.setPid(m_pid);
				obj = connector;
			} else if (classAttr != null && classAttr.getValueInt() == 62) {
				obj = new DsBdeConnector(m_msgServer, objId, name, m_pid);
			}
			if (obj != null) {
				// The object is registered before initObject runs, so it stays in the table even
				// if initObject throws.
				m_objects.put(Integer.valueOf(objId), obj);
				obj.initObject(request);
			}
			break;
		case 7:
		case 24:
			final DsObject target = getObject(objId);
			// A change for an unknown id throws, so no reply is built.
			if (target == null) {
				throw new ThreeGLException("Invalid object identifier " + objId);
			}
			target.changeObject(request);
			break;
		case 25:
			// Unknown ids are ignored; a known object is disposed first, and its removal is then
			// left to the message server.
			final DsObject removed = getObject(objId);
			if (removed != null) {
				removed.dispose();
				m_msgServer.removeObject(removed);
			}
			break;
		default:
			break;
		}
		// Without the reply flag this returns null; otherwise the reply is empty and copies type,
		// pid, object id and name from the request.
		if (!request.expectReply()) {
			return null;
		}
		final DsMessage reply = new DsMessage();
		reply.setReply(request);
		return reply;
	}
}
