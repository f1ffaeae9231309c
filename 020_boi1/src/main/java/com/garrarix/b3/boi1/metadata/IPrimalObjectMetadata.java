package com.garrarix.b3.boi1.metadata;

/**
 * Metadata of a primal type: one value of a DCD type (string, i4, r8, date, ...) in an ERP
 * domain.
 */
public interface IPrimalObjectMetadata extends IObjectMetadata
{
	/** @return the ERP domain of the value */
	String getDomain();
}
