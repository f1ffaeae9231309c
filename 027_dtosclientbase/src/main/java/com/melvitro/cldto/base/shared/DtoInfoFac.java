package com.melvitro.cldto.base.shared;

/**
 * Base of the per-group factories of DTO descriptions (DtoInfoFacPAP, DtoInfoFacSTS, ...).
 * A subclass fills the fields and registers itself with DtoGroupInfoFac.
 */
public abstract class DtoInfoFac
{
    protected DtoInfo[] dtoInfos;
    protected String    dtoGroupName;
    protected int       dtoGroup;

    public DtoInfoFac()
    {
    }

    public abstract DtoInfo getDtoInfo( int dtoDictIndex );

    public String getDtoGroupName()
    {
        return dtoGroupName;
    }
}
