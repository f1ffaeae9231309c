package com.branerix.erpln.jca;

import javax.resource.cci.ConnectionSpec;

/**
 * Inbound activation for published BDE messages, handed to ConnectionFactoryImpl.getConnection.
 */
public class ActivationSpecBDE extends ActivationSpecImpl implements ConnectionSpec {
}
