package com.branerix.erpln.protocol;

/**
 * Sends the requests of one BDE manager; the channel is the id the backend gave the manager.
 */
public interface BdeConnector {

	void sendDispatchBde(int channel, String bdeName, String method, byte[] xmlData);

	void sendDispatchBOD(int channel, byte[] bodHeader, byte[] bodData);

	void sendExecuteDll(int channel, byte[] dllData);

	void sendExecuteQuery(int channel, byte[] queryData);

	void sendSimpleCommand(int channel, int action);

	/**
	 * Requests that carry two blocks: the REST call (header JSON, body) and the BOD v2 dispatch
	 * (header JSON, BOD). A null block is sent as an empty one.
	 */
	void sendRequest(int channel, int action, byte[] header, byte[] data);
}
