package com.branerix.erpln.ir.connector.transform.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

//Row object. Handles storage of an individual row
//in a dataset. Accessor methods control the stored values.
public class Row {
	/**
	 * Insertion order is kept, so getValues returns values in the order of the columns passed to
	 * the constructor.
	 */
	private final Map<String, String> columnValues = new LinkedHashMap<>();

	/**
	 * Each column starts with its type's default value. Null columns give an empty row. Columns
	 * sharing an IR name collapse into one entry.
	 */
	public Row(final Collection<Column> columns) {
		if (columns != null) {
			for (final Column column : columns) {
				columnValues.put(column.getIRName(), column.getType().defaultValue());
			}
		}
	}

	// Gets a collection of all values in the row.
	public Collection<String> getValues() {
		return columnValues.values();
	}

	// Adds a value to the column with the specified name.
	public void addValue(final String columnName, final String value) {
		// Replacing a value keeps the column's position. A new name is appended at the end.
		columnValues.put(columnName, value);
	}
	
	// Checks if the provided column name has a value.
	public boolean hasValueForColumn(final String columnName) {
		return columnValues.containsKey(columnName);
	}
}
