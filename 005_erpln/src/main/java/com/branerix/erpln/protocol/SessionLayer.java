/*
 * Declares the session contract with the ERP LN backend: connect, validate and close, get
 * handlers, open server files as streams, read backend metadata and activate a BDE consumer. The
 * IND_ constants are the action codes on the wire; SockConnector writes them as the first int of
 * each request and MessageServer switches on the codes it receives. Most come as pairs where the
 * acknowledgement is the request plus one.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BDEConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SessionLayer enables to create connection to ERP LN, to activate listeners, and to get BdeManager objects
 */
public interface SessionLayer {
	// Actions, correspond to DsNaction items in DS
	int IND_DLL_EXEC_REQ = 1;

	int IND_DLL_EXEC_ACK = 2;

	int IND_FILE_OPEN_REQ = 3;

	int IND_FILE_OPEN_ACK = 4;

	int IND_FILE_READ_REQ = 5;

	int IND_FILE_READ_ACK = 6;

	int IND_FILE_WRITE_REQ = 7;

	int IND_FILE_WRITE_ACK = 8;

	int IND_FILE_CLOSE_REQ = 9;

	int IND_FILE_CLOSE_ACK = 10;

	int IND_CONNECTOR_CLOSE_REQ = 11;

	/**
	 * Persistent variant of IND_FILE_OPEN_REQ; MessageServer handles its reply under
	 * IND_FILE_OPEN_ACK, there being no separate acknowledgement code.
	 */
	int IND_FILE_OPENP_REQ = 12;

	int IND_INIT_REQ = 14;

	int IND_INIT_ACK = 15;

	int IND_BDE_OPEN_REQ = 16;

	int IND_BDE_OPEN_ACK = 17;

	int IND_BDE_DISP_REQ = 18;

	int IND_BDE_DISP_ACK = 19;

	int IND_LOC_START_REQ = 20;

	int IND_LOC_START_ACK = 21;

	int IND_LOC_ABORT_REQ = 22;

	int IND_LOC_ABORT_ACK = 23;

	int IND_LOC_COMMIT_REQ = 24;

	int IND_LOC_COMMIT_ACK = 25;

	int IND_BDE_CLOSE_REQ = 26;

	int IND_BDE_CLOSE_ACK = 27;

	int IND_BOD_DISP_REQ = 28;

	int IND_BOD_DISP_ACK = 29;

	int IND_SQL_EXEC_REQ = 30;

	int IND_SQL_EXEC_ACK = 31;

	int IND_PUBINIT_REQ = 32;

	int IND_PUBINIT_ACK = 33;

	int IND_PUBBDE_REQ = 34;

	int IND_PUBBDE_ACK = 35;

	int IND_PUBBOD_REQ = 36;

	int IND_PUBBOD_ACK = 37;

	int IND_REST_REQ = 38;

	int IND_REST_ACK = 39;

	int IND_BODV2_REQ = 40;

	int IND_BODV2_ACK = 41;

	// Client protocol level
	int CLIENT_PROTOCOL_VERSION = 3;

	void connect(ConnectionConfig config) throws BaanConnectionException;

	void validate(ConnectionConfig config) throws BaanConnectionException;

	void close();

	JcaHandler getBdeManager(int channel) throws BaanConnectionException;

	InputStream openForRead(String sPath, boolean bWriteLocked, boolean bPersistent) throws IOException,
			BaanConnectionException;

	OutputStream openForWrite(String sPath, boolean bWriteLocked) throws IOException, BaanConnectionException;

	EISMetaData getMetaData();

	String getStartupMessages();

	void activateListener(BDEConsumer consumer, byte[] transaction_data) throws BaanConnectionException;

	boolean isValid();
}
