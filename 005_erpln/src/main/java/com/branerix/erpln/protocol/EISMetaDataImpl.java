/*
 * Holds the backend's identifier, product name, version and protocol version as passed in.
 */
package com.branerix.erpln.protocol;

public class EISMetaDataImpl implements EISMetaData {
	private String m_identifier;

	private String m_productName;

	private String m_version;

	private int m_protocolVersion;

	/**
	 * Stores the four values as given; each getter returns its field unchanged, so null strings
	 * stay null.
	 */
	public EISMetaDataImpl(final String identifier, final String productName, final String version,
			final int protocolVersion) {
		m_identifier = identifier;
		m_productName = productName;
		m_version = version;
		m_protocolVersion = protocolVersion;
	}

	public String getEISIdentifier() {
		return m_identifier;
	}

	public String getEISProductName() {
		return m_productName;
	}

	public String getEISProductVersion() {
		return m_version;
	}

	public int getEISprotocolVersion() {
		return m_protocolVersion;
	}
}
