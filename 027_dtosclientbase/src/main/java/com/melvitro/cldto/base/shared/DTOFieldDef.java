package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * Definition of one DTO field: its name, its column, its slot index in the DTO's values and
 * its type. The server handles build their SQL from these definitions.
 */
public class DTOFieldDef implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Values of typeCode: how a field is read from and written to the database. */
    public static final int TYPE_BYTES   = 0;
    public static final int TYPE_STRING  = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_DATE    = 6;

    private final String  name;
    private final String  column;
    private final String  javaType;
    private final String  sqlType;
    private final int     length;
    private final int     index;
    private final String  foreignDtoName;
    private final String  foreignFieldName;
    private final boolean primaryKey;
    private final String  defaultValue;
    private final String  description;
    private final String  format;
    private final boolean notNull;
    private final int     typeCode;
    private final String  table;
    private final int     foreignIndex;
    private final int     dtoGroup;
    private final int     foreignDtoDictIndex;
    private final Object  codeSystem;

    /**
     * @param foreignDtoName   name of the parent DTO this field refers to, "" if none
     * @param foreignIndex     slot index of the referred key in the parent DTO, -1 if none
     */
    public DTOFieldDef( String name, String column, String javaType, String sqlType, int length, int index,
                        String foreignDtoName, String foreignFieldName, boolean primaryKey, String defaultValue,
                        String description, String format, boolean notNull, int typeCode, String table,
                        int foreignIndex, int dtoGroup, int foreignDtoDictIndex, Object codeSystem )
    {
        this.name = name;
        this.column = column;
        this.javaType = javaType;
        this.sqlType = sqlType;
        this.length = length;
        this.index = index;
        this.foreignDtoName = foreignDtoName;
        this.foreignFieldName = foreignFieldName;
        this.primaryKey = primaryKey;
        this.defaultValue = defaultValue;
        this.description = description;
        this.format = format;
        this.notNull = notNull;
        this.typeCode = typeCode;
        this.table = table;
        this.foreignIndex = foreignIndex;
        this.dtoGroup = dtoGroup;
        this.foreignDtoDictIndex = foreignDtoDictIndex;
        this.codeSystem = codeSystem;
    }

    public String getName()
    {
        return name;
    }

    public String getColumn()
    {
        return column;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public int getTypeCode()
    {
        return typeCode;
    }

    public String getTable()
    {
        return table;
    }

    public String getForeignDtoName()
    {
        return foreignDtoName;
    }

    public int getForeignIndex()
    {
        return foreignIndex;
    }

    public int getForeignDtoDictIndex()
    {
        return foreignDtoDictIndex;
    }
}
