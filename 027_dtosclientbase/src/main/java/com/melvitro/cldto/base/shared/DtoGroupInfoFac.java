/*
 * Keeps one DtoInfoFac per group number in a static map shared by all callers. Both methods lock
 * on the class.
 */
package com.melvitro.cldto.base.shared;

import java.util.HashMap;

/**
 * Registry of the DTO description factories by group number.
 */
public class DtoGroupInfoFac
{
    private static final HashMap<Integer, DtoInfoFac> groups = new HashMap<Integer, DtoInfoFac>();

    public static synchronized void registerDtoGroupInfoFac( DtoInfoFac dtoInfoFac, int dtoGroup )
    {
        // A later registration for the same group replaces the earlier one.
        groups.put( Integer.valueOf( dtoGroup ), dtoInfoFac );
    }

    public static synchronized DtoInfoFac getDtoGroupInfoFac( int dtoGroup )
    {
        // Returns null for a group that was never registered.
        return groups.get( Integer.valueOf( dtoGroup ) );
    }
}
