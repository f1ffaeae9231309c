/*
 * Pairs each Cognos datatype with the XML Schema type name it is written as and a default value
 * string, and finds a constant again from that type name.
 */
package com.branerix.erpln.ir.connector.transform.model;

/**
 *         A Cognos datatype definition. The names of the datatypes are
 *         defined by the Cognos Information Retrieval module
 */
public enum CognosDatatype {
    BYTE        ("xs:byte","0"),
    INTEGER     ("xs:int","0"),
    LONG        ("xs:long","0"),
    FLOAT       ("xs:float","0.0"),
    STRING      ("xs:string"," "),
    DOUBLE      ("xs:double","0.0"),
    ENUMERATED  ("xs:long","0"),
    DATE        ("xs:dateTime",""),
    TEXT        ("xs:long","0"),
    MULTIBYTE_STRING("xs:string"," "),
    UTC_DATE_TIME ("xs:dateTime",""),
    BOOLEAN     ("xs:boolean","false");

    private final String typeName;
    private final String defaultValue;

    private CognosDatatype(final String name, final String defaultValue) {
        this.typeName = name;
        this.defaultValue=defaultValue;
    }

    public String typeName() {
        return typeName;
    }
    
    public String defaultValue(){
        return defaultValue;
    }

    /**
     * Returns the first constant in declaration order whose type name equals the argument, so
     * shared names always resolve to one constant: "xs:long" gives LONG, never ENUMERATED or TEXT,
     * and "xs:dateTime" gives DATE. An unknown or null name throws IllegalArgumentException.
     */
    public static CognosDatatype fromValue(final String name) {
        for (final CognosDatatype datatype : CognosDatatype.values()) {
            if (datatype.typeName.equals(name)) {
                return datatype;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
