/*
 * Turns session-level requests (init, BDE open, file open, read, write and close, and stop) into
 * OLE event messages and sends them through the inherited sendEvent. Each send method builds a
 * fresh DsMessage whose attribute 353 holds a SessionLayer request code, followed by the request's
 * parameters as further attributes. On initialisation the object hands itself to the message
 * server, and incoming change messages of type 24 are forwarded to that server as replies. The
 * stored protocol version decides whether the BDE open request carries the company.
 */
package com.branerix.erpln.protocol;

import java.util.Hashtable;

public class DsConnector extends DsObject implements Connector {

    // pairs of attribute number and attribute type
    private static final int[][] s_attributeList = new int[][] {
            { 67, 4 },
            { 7, 3 },
            { 215, 2 },
            { 353, 2 },
            { 349, 2 },
            { 50, 2 },
            { 244, 2 },
            { 223, 2 },
            { 200, 2 },
            { 8, 2 },
            { 62, 2 },
            { 15, 2 },
            { 52, 2 } };

    /**
     * Built once at class load from s_attributeList and shared by every instance through
     * getAttributeTable.
     */
    private static final Hashtable s_attributeTable = createAttributeHashTable(s_attributeList);

    /**
     * Zero until setPid is called; reported as this object's process group.
     */
    private int m_pid;

    /**
     * Starts at 1, so sendOpenBdeRequest omits the company until setProtocolVersion raises the
     * version above 1.
     */
    private int m_protocolVersion = 1;

    public DsConnector(DsMessageServer msgServer, int objId, String name) {
        super(msgServer, objId, name);
        m_type = 61;
    }

    public static int[][] getAttributeList() {
        return s_attributeList;
    }

    protected Hashtable getAttributeTable() {
        return s_attributeTable;
    }

    protected void initObject(DsMessage init) throws ThreeGLException {
        // Registers this instance with the message server via setConnectorObject; no attributes of
        // the init message are read.
        m_msgServer.setConnectorObject(this);
    }

    protected void changeObject(DsMessage change) throws ThreeGLException {
        // Reply messages from 3GL come in as change messages to DsConnector.
        // The connector does not create a reply or error reply itself,
        // the message server sorts this out.

        if (change.getType() == 24) {
            // The message server should handle this
            m_msgServer.dispatchReplyMessage(change);
        } else {
            // Strip attribute 7 from all other change messages
            change.getAttributes().remove(new Integer(7));
        }
        // Continue with the other job
        super.changeObject(change);
    }

    public void setPid(int pid) {
        m_pid = pid;
    }

    protected int getProcessGroup() {
        return m_pid;
    }

    public void sendInitProtocol(int protocolVersion, ConnectionConfig sc) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_INIT_REQ);
        ev.addAttribute(attr);
        attr = new DsAttribute(223);
        // The version passed here is only sent; m_protocolVersion is unchanged, so
        // setProtocolVersion must be called separately for sendOpenBdeRequest to see it.
        attr.setValue(protocolVersion);
        ev.addAttribute(attr);
        attr = new DsAttribute(343);
        // The company comes from the connection configuration, unlike sendOpenBdeRequest, where
        // the caller supplies it.
        attr.setValue(sc.getCompany());
        ev.addAttribute(attr);
        sendEvent(ev, true);
    }

    public void sendOpenBdeRequest(int company) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_BDE_OPEN_REQ);
        ev.addAttribute(attr);
        // With the default version 1 the event carries only the request code; at version 2 or
        // higher, attribute 343 with the company is appended.
        if (m_protocolVersion > 1) {
            attr = new DsAttribute(343);
            attr.setValue(company);
            ev.addAttribute(attr);
        }
        sendEvent(ev, true);
    }

    /**
     * The persistent flag only selects the request code (12 or 3); mode is passed through unchanged.
     */
    public void sendOpenFileRequest(String name, int mode, boolean persistent) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        if (persistent) {
            attr.setValue(SessionLayer.IND_FILE_OPENP_REQ);
        } else {
            attr.setValue(SessionLayer.IND_FILE_OPEN_REQ);
        }
        ev.addAttribute(attr);
        // Attribute 246 carries the file name and attribute 38 the open mode.
        attr = new DsAttribute(246);
        attr.setValue(name);
        ev.addAttribute(attr);
        attr = new DsAttribute(38);
        attr.setValue(mode);
        ev.addAttribute(attr);

        sendEvent(ev, true);
    }

    public void sendReadRequest(int handle) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_FILE_READ_REQ);
        ev.addAttribute(attr);
        // The handle goes in attribute 349, the same attribute used by the write and close
        // requests.
        attr = new DsAttribute(349);
        attr.setValue(handle);
        ev.addAttribute(attr);

        sendEvent(ev, true);
    }

    public void sendWriteRequest(int handle, boolean doFlush, byte[] data) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_FILE_WRITE_REQ);
        ev.addAttribute(attr);

        attr = new DsAttribute(349);
        attr.setValue(handle);
        ev.addAttribute(attr);

        attr = new DsAttribute(50);
        // The boolean is encoded as 1 or 0 because the attribute holds an int.
        attr.setValue(doFlush ? 1 : 0);
        ev.addAttribute(attr);

        // The payload byte array goes in attribute 215.
        attr = new DsAttribute(215);
        attr.setValue(data);
        ev.addAttribute(attr);
        sendEvent(ev, true);
    }

    public void sendCloseRequest(int handle) {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_FILE_CLOSE_REQ);
        ev.addAttribute(attr);

        attr = new DsAttribute(349);
        attr.setValue(handle);
        ev.addAttribute(attr);
        sendEvent(ev, true);
    }

    public void sendStopConnector() {
        DsMessage ev = new DsMessage();
        ev.setOleEvent();
        // Carries only the request code; DsMessageServer.stopServer sends this event and then
        // waits for the close.
        DsAttribute attr = new DsAttribute(353);
        attr.setValue(SessionLayer.IND_CONNECTOR_CLOSE_REQ);
        ev.addAttribute(attr);
        sendEvent(ev, true);
    }

    public void sendPubInitAck(int status, int lang, byte[] city) {
    }

    public void sendPubBdeAck(int status) {
    }

    public void setProtocolVersion(int version) {
        m_protocolVersion = version;
    }

    public int getProtocolVersion() {
        return m_protocolVersion;
    }
}
