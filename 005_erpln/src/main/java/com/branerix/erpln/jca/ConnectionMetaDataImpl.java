package com.branerix.erpln.jca;

import com.branerix.erpln.protocol.EISMetaData;

import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata of a connection, as the backend reported it when the protocol was initialised. The
 * user name is the identifier the backend gave.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData, ManagedConnectionMetaData {
	private EISMetaData mMetaData;

	public ConnectionMetaDataImpl(EISMetaData pMetaData) {
		mMetaData = pMetaData;
	}

	public String getEISProductName() {
		return mMetaData == null ? null : mMetaData.getEISProductName();
	}

	public String getEISProductVersion() {
		return mMetaData == null ? null : mMetaData.getEISProductVersion();
	}

	public String getUserName() {
		return mMetaData == null ? null : mMetaData.getEISIdentifier();
	}

	/**
	 * 0: the adapter sets no limit of its own.
	 */
	public int getMaxConnections() {
		return 0;
	}

	public int getEISProtocolVersion() {
		return mMetaData == null ? 0 : mMetaData.getEISprotocolVersion();
	}
}
