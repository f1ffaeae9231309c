package com.branerix.erpln.ir.connector.transform.model;

// Column object. Describes one column of a dataset: its name, the name of
// its tag in the IR data file, its Cognos datatype and its size.
public class Column {
	private String name;
	private String irName;
	private CognosDatatype type;
	private Integer length;
	private Integer precision;
	private Integer scale;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getIRName() {
		return irName;
	}

	public void setIRName(final String irName) {
		this.irName = irName;
	}

	public CognosDatatype getType() {
		return type;
	}

	public void setType(final CognosDatatype type) {
		this.type = type;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(final Integer length) {
		this.length = length;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(final Integer precision) {
		this.precision = precision;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(final Integer scale) {
		this.scale = scale;
	}
}
