package com.lanbelor.audit;

/**
 * An object (document, query, message) that an audited event touches, with one detail as type
 * and raw value.
 */
public class ParticipantObject {

	private final String id;
	private final String name;
	private final String query;
	private final String detailType;
	private final byte[] detailValue;

	public ParticipantObject(String id, String name, String query, String detailType, byte[] detailValue) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.detailType = detailType;
		this.detailValue = detailValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public String getDetailType() {
		return detailType;
	}

	public byte[] getDetailValue() {
		return detailValue;
	}
}
