package com.garrarix.b3.boi1.metadata.dt;

/**
 * How a manager method reaches the ERP.
 */
public enum ProgrammingModel
{
	BAAN_SQL,
	BAAN_DLL,
	QUERY_BY_DLL
}
