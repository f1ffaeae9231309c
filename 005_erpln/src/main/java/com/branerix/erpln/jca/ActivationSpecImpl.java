package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.ConnectionConfig;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * Inbound activation: the port on which the adapter waits for the backend to connect and publish
 * (connection method socketin). Port 0 lets the system choose one; after connecting the spec holds
 * the chosen port.
 */
public class ActivationSpecImpl implements ActivationSpec, ConnectionRequestInfo, ConnectionConfig {
	private int mPort;
	private ResourceAdapter mResourceAdapter;

	public int getPort() {
		return mPort;
	}

	public void setPort(int pPort) {
		mPort = pPort;
	}

	public void validate() throws InvalidPropertyException {
		if (mPort < 0 || mPort > 65535) {
			throw new InvalidPropertyException("Invalid port: " + mPort);
		}
	}

	public ResourceAdapter getResourceAdapter() {
		return mResourceAdapter;
	}

	public void setResourceAdapter(ResourceAdapter pResourceAdapter) throws ResourceException {
		mResourceAdapter = pResourceAdapter;
	}

	public int getConnectionMethod() {
		return SOCKETIN;
	}

	public String getConnectionMethodString() {
		return "SOCKETIN";
	}

	public String getBackend() {
		return null;
	}

	public String getUser() {
		return "";
	}

	public String getPassword() {
		return "";
	}

	public String getBSE() {
		return null;
	}

	public String getBshellName() {
		return null;
	}

	public String getCommand() {
		return null;
	}

	public String getDaemonOptions() {
		return null;
	}

	public int getCompany() {
		return -1;
	}

	public String getClientLocationIP() {
		return "";
	}

	public String getClientLocationHost() {
		return "";
	}
}
