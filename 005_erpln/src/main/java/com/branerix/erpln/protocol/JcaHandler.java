/*
 * Declares the calls one BDE manager offers. The dispatch and execute methods take request bytes
 * and return the backend's answer, while the transaction and close methods return an int status.
 * Every call except isRunning can throw BaanConnectionException. executeBaanDll and
 * executeSQLQuery also take a Vector of strings for error messages, and executeBaanDll
 * additionally takes an OutputStream.
 */
package com.branerix.erpln.protocol;

import com.branerix.erpln.jca.BODResponse;
import com.branerix.erpln.jca.RestResponse;

import java.io.OutputStream;
import java.util.Vector;

/**
 * One BDE manager on the backend: BDE, BOD, DLL, SQL and REST calls and local transactions.
 */
public interface JcaHandler {

	DispatchBdeResult dispatchBDE(String bdeName, String method, byte[] xmlData) throws BaanConnectionException;

	int dispatchBOD(byte[] bodHeaderData, byte[] bodXmlData) throws BaanConnectionException;

	BODResponse dispatchBODV2(byte[] jsonHeader, byte[] xmlBod) throws BaanConnectionException;

	RestResponse executeRestCall(byte[] jsonRequest, byte[] body) throws BaanConnectionException;

	byte[] executeBaanDll(byte[] xmlData, Vector<String> errorMessages, OutputStream outputStream)
			throws BaanConnectionException;

	byte[] executeSQLQuery(byte[] xmlData, Vector<String> errorMessages) throws BaanConnectionException;

	int startLocalTransaction() throws BaanConnectionException;

	int abortLocalTransaction() throws BaanConnectionException;

	int commitLocalTransaction() throws BaanConnectionException;

	int close() throws BaanConnectionException;

	boolean isRunning();
}
