package com.branerix.erpln.protocol;

/**
 * What the backend tells about itself in its reply to the protocol initialisation.
 */
public interface EISMetaData {

	String getEISIdentifier();

	String getEISProductName();

	String getEISProductVersion();

	int getEISprotocolVersion();
}
