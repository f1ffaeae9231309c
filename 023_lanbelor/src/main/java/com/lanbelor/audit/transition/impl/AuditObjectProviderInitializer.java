package com.lanbelor.audit.transition.impl;

import org.opensaml.core.xml.config.AbstractXMLObjectProviderInitializer;

/**
 * Registers the builders, marshallers and unmarshallers of the audit message elements when
 * OpenSAML's InitializationService runs (listed in META-INF/services).
 */
public class AuditObjectProviderInitializer extends AbstractXMLObjectProviderInitializer {

	/** {@inheritDoc} */
	@Override
	protected String[] getConfigResources() {
		return new String[] {"/audit-transition-config.xml"};
	}
}
