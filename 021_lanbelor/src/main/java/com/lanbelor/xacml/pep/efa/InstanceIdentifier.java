package com.lanbelor.xacml.pep.efa;

import java.io.Serializable;

/**
 * The value of an HL7 v3 II (instance identifier) attribute: the root OID and the extension within it.
 */
public class InstanceIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private String root;
	private String extension;

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
