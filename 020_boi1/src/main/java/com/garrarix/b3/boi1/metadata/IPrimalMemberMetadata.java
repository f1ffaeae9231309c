package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a member of a business object whose type is primal.
 */
public interface IPrimalMemberMetadata extends IMemberMetadata
{
}
