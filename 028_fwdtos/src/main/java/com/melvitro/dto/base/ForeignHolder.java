package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * A foreign key of a DTO: the slot that holds it and the key slot of the parent DTO it refers to.
 */
public class ForeignHolder implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int    myIndex;
    private final String dtoName;
    private final int    parentIndex;
    private final short  dtoDictIndex;

    /**
     * @param myIndex      slot of the foreign key in this DTO
     * @param dtoName      name of the parent DTO
     * @param parentIndex  slot of the referred key in the parent DTO
     * @param dtoDictIndex dictionary index of the parent DTO
     */
    public ForeignHolder( int myIndex, String dtoName, int parentIndex, short dtoDictIndex )
    {
        this.myIndex = myIndex;
        this.dtoName = dtoName;
        this.parentIndex = parentIndex;
        this.dtoDictIndex = dtoDictIndex;
    }

    public int getMyIndex()
    {
        return myIndex;
    }

    public String getDtoName()
    {
        return dtoName;
    }

    public int getParentIndex()
    {
        return parentIndex;
    }

    public short getDtoDictIndex()
    {
        return dtoDictIndex;
    }
}
