package com.garrarix.b3.boi1.metadata;

/**
 * Reads and writes one primal member of a business object.
 */
public interface IPrimalMemberAccessor extends IMemberAccessor
{
}
