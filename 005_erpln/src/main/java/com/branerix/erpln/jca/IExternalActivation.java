package com.branerix.erpln.jca;

import javax.resource.ResourceException;

/**
 * Starts a backend for connection points whose activation type starts with "EA:".
 */
public interface IExternalActivation {

	/**
	 * @param activationString the activation type of the connection point
	 * @return where the started backend listens: "tcp://host:port"
	 */
	String startBackend(String activationString) throws ResourceException;
}
