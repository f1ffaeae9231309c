package com.branerix.erpln.ir.connector.caching;

/**
 * A label of a report data file: its original name, the height and length of its text, and the
 * text itself.
 */
public class Label {
	private String name;
	private Integer height;
	private Integer length;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setHeight(final Integer height) {
		this.height = height;
	}

	public void setLength(final Integer length) {
		this.length = length;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
