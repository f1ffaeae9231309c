package com.melvitro.cldtopap.shared;

/**
 * Dictionary of the Dtos in the PAP group.
 */

public interface DtoDictPAP
{
    /**
     * Kept equal to DtoCreatorFacPAP.getDtoGroupVersion(), which returns 6.
     */
    static public final int DtoBuildVersion = 6;
    
    /**
     * Index into the per-group DTO arrays.
     */
    static public final short  PAPDto = 0;

    /**
     * Length of those arrays, one past the highest index.
     */
    static public final short  DtosSize = 1;
    
}
