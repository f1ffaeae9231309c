/*
 * Fixes each DTO index for this group; DtosSize is last index plus one.
 */
package com.melvitro.cldtosts.shared;

public interface DtoDictSTS{
    final static public int DtoBuildVersion = 0;
    final static public short AssertionDto = 0;
    final static public short DtosSize = AssertionDto+1;
}
