package com.branerix.erpln.protocol;

/**
 * Sends the requests of one backend connection that are not bound to a BDE manager. SockConnector
 * writes them to a socket, DsConnector sends them as DS events.
 */
public interface Connector {

	void sendInitProtocol(int protocolVersion, ConnectionConfig connectData);

	void sendOpenBdeRequest(int bdeManId);

	void sendOpenFileRequest(String path, int mode, boolean persistent);

	void sendReadRequest(int fileId);

	void sendWriteRequest(int fileId, boolean eof, byte[] data);

	void sendCloseRequest(int fileId);

	void sendStopConnector();

	void sendPubInitAck(int protocolVersion, int result, byte[] metaData);

	void sendPubBdeAck(int status);

	void setProtocolVersion(int protocolVersion);

	int getProtocolVersion();
}
