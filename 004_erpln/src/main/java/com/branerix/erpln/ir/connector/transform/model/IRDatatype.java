/*
 * Maps each Information Retrieval datatype to the string value that names it, and converts such a
 * string back to its constant.
 */
package com.branerix.erpln.ir.connector.transform.model;

// Datatype enumeration, used for Information Retrieval.
public enum IRDatatype {
	BYTE("byte"),
    INTEGER("integer"),
    LONG("long"), 
    FLOAT("float"), 
    STRING("string"), 
    DOUBLE("double"), 
    ENUMERATED("enumerated"), 
    SET("set"),
    DATE("date"),
    TEXT("text"), 
    MULTIBYTE_STRING("string.mb"), 
    UTC_DATE_TIME("utc"),
    BINARY_LARGE_OBJECT("blob"),
    BOOLEAN("boolean");

    private final String value;

    private IRDatatype(final String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match; the values are distinct, so at most
     * one matches, e.g. "string.mb" gives MULTIBYTE_STRING. Anything else, null included, throws
     * IllegalArgumentException.
     */
    public static IRDatatype fromValue(final String value) {
        for (final IRDatatype datatype : IRDatatype.values()) {
            if (datatype.value.equals(value)) {
                return datatype;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
