/*
 * Sets the contract of a group's creator factory. A subclass supplies the group's version, finds
 * the creator for each DTO type by dictionary index or by name, and exposes its creators and
 * handles as collections.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DTOBaseHandle;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the per-group factories of DTO creators (DtoCreatorFacPAP, DtoCreatorFacSTS, ...).
 */
public abstract class DtoCreatorFac
{
    /**
     * The group's name and number, left for subclasses to set.
     */
    protected String dtoGroupName;
    protected int    dtoGroup;

    public abstract int getDtoGroupVersion();

    public abstract void initDtoHolders();

    public abstract DtoCreatorFac getNewDtoCreatorFac();

    public abstract BaseDtoCreator getDtoCreator( int dtoDictIndex );

    public abstract BaseDtoCreator getDtoCreator( String dtoName );

    public abstract BaseDtoCreator[] getDtoCreators();

    public abstract HashMap<String, BaseDtoCreator> getDtoCreatorsMap();

    public abstract Vector<DTOBaseHandle> getDtoHandlesAsVec();

    public abstract Vector<DTOBaseHandle> getAllNotNullHandles();
}
