package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a method of a business object.
 */
public interface IBusinessObjectMethodMetadata extends IMethodMetadata
{
}
