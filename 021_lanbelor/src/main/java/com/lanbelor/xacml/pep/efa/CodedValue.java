package com.lanbelor.xacml.pep.efa;

import java.io.Serializable;

/**
 * The value of an HL7 v3 CV (coded value) attribute: the code and the OID of its code system.
 */
public class CodedValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String codeSystem;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem) {
		this.codeSystem = codeSystem;
	}
}
