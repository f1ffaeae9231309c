/*
 * Turns each BDE manager call into an event of this client object. createEvent puts the action in
 * attribute 353 and adds optional header and data blocks, the send methods add names where needed,
 * and DsObject.sendEvent stamps the object id, process and name and asks for a reply. Replies come
 * back as type 24 changes, which changeObject hands to the JcaHandlerImpl that initObject created.
 * dispose reports a close when the object goes away.
 */
package com.branerix.erpln.protocol;

import java.util.Hashtable;

/**
 * The client object of one BDE manager on the DS path. The backend creates it (class 62) in
 * answer to an open request of the DsConnector; it then carries the manager's requests as events
 * and its replies as type 24 changes. Attributes: 353 action, 246 BDE name, 244 method, 215 data,
 * 216 header block.
 */
public class DsBdeConnector extends DsObject implements BdeConnector {

	/**
	 * Pairs of attribute number and attribute type, in the order getObjectClass sends them to the
	 * backend, flattened into shorts: the first two pairs become 67, 4, 7, 3.
	 */
	private static final int[][] s_attributeList = new int[][] {
			{ 67, 4 },
			{ 7, 3 },
			{ 215, 2 },
			{ 216, 2 },
			{ 353, 2 },
			{ 52, 2 },
			{ 246, 2 },
			{ 244, 2 } };

	private static final Hashtable s_attributeTable = createAttributeHashTable(s_attributeList);

	private int m_pid;

	private JcaHandlerImpl m_handler;

	public DsBdeConnector(final DsMessageServer msgServer, final int objId, final String name, final int pid) {
		super(msgServer, objId, name);
		m_type = 62;
		m_pid = pid;
	}

	public static int[][] getAttributeList() {
		return s_attributeList;
	}

	protected Hashtable getAttributeTable() {
		return s_attributeTable;
	}

	protected int getProcessGroup() {
		return m_pid;
	}

	/**
	 * Hands the waiting open request its BDE manager.
	 */
	protected void initObject(final DsMessage init) throws ThreeGLException {
		// The object id goes in the place where SockMessageServer passes the channel number.
		m_handler = new JcaHandlerImpl(m_msgServer, this, m_objId);
		m_msgServer.setBdeManager(m_handler);
	}

	protected void changeObject(final DsMessage change) throws ThreeGLException {
		// The handler gets a type 24 reply before the base check runs, so a reply with an
		// unsupported attribute is delivered first and then raises ThreeGLException. Other changes
		// lose attribute 7 before the check.
		if (change.getType() == 24) {
			m_handler.dispatchReplyMessage(change);
		} else {
			change.getAttributes().remove(Integer.valueOf(7));
		}
		super.changeObject(change);
	}

	/**
	 * The backend dropped the manager: it counts as closed.
	 */
	protected void dispose() {
		// m_handler is null only if initObject never ran; otherwise the close is reported with
		// status 0.
		if (m_handler != null) {
			m_handler.receiveBdeCloseReply(0);
		}
	}

	public void sendDispatchBde(final int channel, final String bdeName, final String method, final byte[] xmlData) {
		// No header is passed, so a BDE dispatch carries 353, the names 246 and 244, and 215 only
		// when xmlData is non-null, but never 216.
		final DsMessage ev = createEvent(SessionLayer.IND_BDE_DISP_REQ, null, xmlData);
		addString(ev, 246, bdeName);
		addString(ev, 244, method);
		sendEvent(ev, true);
	}

	public void sendDispatchBOD(final int channel, final byte[] bodHeader, final byte[] bodData) {
		sendRequest(channel, SessionLayer.IND_BOD_DISP_REQ, bodHeader, bodData);
	}

	public void sendExecuteDll(final int channel, final byte[] dllData) {
		sendEvent(createEvent(SessionLayer.IND_DLL_EXEC_REQ, null, dllData), true);
	}

	public void sendExecuteQuery(final int channel, final byte[] queryData) {
		sendEvent(createEvent(SessionLayer.IND_SQL_EXEC_REQ, null, queryData), true);
	}

	public void sendSimpleCommand(final int channel, final int action) {
		sendEvent(createEvent(action, null, null), true);
	}

	public void sendRequest(final int channel, final int action, final byte[] header, final byte[] data) {
		// Null header or data become empty arrays, so 216 and 215 are always present here, unlike
		// in the other send methods.
		sendEvent(createEvent(action, header == null ? new byte[0] : header, data == null ? new byte[0] : data), true);
	}

	private static DsMessage createEvent(final int action, final byte[] header, final byte[] data) {
		final DsMessage ev = new DsMessage();
		ev.setOleEvent();
		DsAttribute attr = new DsAttribute(353);
		attr.setValue(action);
		ev.addAttribute(attr);
		if (header != null) {
			attr = new DsAttribute(216);
			attr.setValue(header);
			ev.addAttribute(attr);
		}
		if (data != null) {
			attr = new DsAttribute(215);
			attr.setValue(data);
			ev.addAttribute(attr);
		}
		return ev;
	}

	private static void addString(final DsMessage ev, final int type, final String value) {
		final DsAttribute attr = new DsAttribute(type);
		attr.setValue(value);
		ev.addAttribute(attr);
	}
}
