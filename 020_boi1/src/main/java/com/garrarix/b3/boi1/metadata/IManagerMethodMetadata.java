package com.garrarix.b3.boi1.metadata;

import com.garrarix.b3.boi1.metadata.dt.ProgrammingModel;

/**
 * Metadata of a method of a business object manager.
 */
public interface IManagerMethodMetadata extends IMethodMetadata
{
	/** @return how the method reaches the ERP: BaanSQL query, DLL call or query by DLL */
	ProgrammingModel getProgrammingModel();
}
