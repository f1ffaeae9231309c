package com.melvitro.cldto.base;

/**
 * A client DTO: its field values, indexed by the tag constants of its class.
 */
public interface SpiritDto
{
	Object[] getValues();
}
