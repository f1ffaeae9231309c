package com.lanbelor.audit.transition;

import java.io.Serializable;

/**
 * A coded value of the DICOM audit message schema: the code (attribute csd-code), its code
 * system name, a display name and the original text.
 */
public class CodedValueType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String csd_code;
	private String codeSystemName;
	private String displayName;
	private String originalText;

	public CodedValueType() {
	}

	public CodedValueType(String csd_code, String codeSystemName, String displayName, String originalText) {
		this.csd_code = csd_code;
		this.codeSystemName = codeSystemName;
		this.displayName = displayName;
		this.originalText = originalText;
	}

	public String getCsd_code() {
		return csd_code;
	}

	public void setCsd_code(String csd_code) {
		this.csd_code = csd_code;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public void setCodeSystemName(String codeSystemName) {
		this.codeSystemName = codeSystemName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}
}
