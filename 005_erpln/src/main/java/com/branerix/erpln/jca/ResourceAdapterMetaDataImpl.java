/*
 * Reports fixed descriptions of the adapter to the container, except the version, which is read
 * from the package at each call.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Describes this resource adapter. The version is the one in the jar's manifest, when there is one.
 */
public class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData {
	/**
	 * Fallback used when the package reports no implementation version.
	 */
	private static final String VERSION = "1.0";

	public String getAdapterVersion() {
		String version = ResourceAdapterMetaDataImpl.class.getPackage().getImplementationVersion();
		return version == null ? VERSION : version;
	}

	public String getAdapterVendorName() {
		return "Branerix";
	}

	public String getAdapterName() {
		return "ERP LN JCA resource adapter";
	}

	public String getAdapterShortDescription() {
		return "BDE, DLL, SQL, file, REST and BOD access to ERP LN";
	}

	public String getSpecVersion() {
		return "1.7";
	}

	/**
	 * InteractionSpecBde is the only spec class listed. Execute with both an input and an output
	 * record is refused, so the flags below say input only.
	 */
	public String[] getInteractionSpecsSupported() {
		return new String[] { InteractionSpecBde.class.getName() };
	}

	public boolean supportsExecuteWithInputAndOutputRecord() {
		return false;
	}

	public boolean supportsExecuteWithInputRecordOnly() {
		return true;
	}

	public boolean supportsLocalTransactionDemarcation() {
		return true;
	}
}
