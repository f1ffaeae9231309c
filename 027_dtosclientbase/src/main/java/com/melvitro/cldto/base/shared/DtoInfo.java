/*
 * Holds the description of one DTO exactly as its constructor received it. Every field is final
 * and set once, and only the name and the field definitions can be read back.
 */
package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * Description of one DTO of a group: its dictionary index, group, name, package and fields.
 */
public class DtoInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final short         dtoDictIndex;
    private final short         dtoGroup;
    private final String        dtoName;
    private final String        javaPackage;
    private final DTOFieldDef[] fields;
    private final int           fieldCount;
    private final short[]       childDtoDictIndexes;
    private final short         parentDtoDictIndex;

    public DtoInfo( short dtoDictIndex, short dtoGroup, String dtoName, String javaPackage, DTOFieldDef[] fields,
                    int fieldCount, short[] childDtoDictIndexes, short parentDtoDictIndex )
    {
        this.dtoDictIndex = dtoDictIndex;
        this.dtoGroup = dtoGroup;
        this.dtoName = dtoName;
        this.javaPackage = javaPackage;
        // The array is kept as passed, so later changes by the caller, or through getFields, show
        // through here.
        this.fields = fields;
        // Stored separately from fields and not checked against fields.length.
        this.fieldCount = fieldCount;
        this.childDtoDictIndexes = childDtoDictIndexes;
        this.parentDtoDictIndex = parentDtoDictIndex;
    }

    public String getDtoName()
    {
        return dtoName;
    }

    public DTOFieldDef[] getFields()
    {
        return fields;
    }
}
