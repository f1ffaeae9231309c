package com.melvitro.cldto.base;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of the client DTOs: the field values and their modified flags (1 = modified), indexed by
 * the tag constants of the subclass, and the DTO's dictionary and group index.
 */
public abstract class ClientDtoBase implements SpiritDto, Serializable
{
	private static final long serialVersionUID = 1L;

	protected Object[] values;
	protected byte[] modified;
	protected Object[] childsParents;
	protected int childEndIndex;
	protected short dtoDictIndex;
	protected short dtoGroupIndex;

	public Object[] getValues()
	{
		return values;
	}

	public void setValues(Object[] values)
	{
		this.values = values;
	}

	public byte[] getModified()
	{
		return modified;
	}

	public Object[] getChildsParents()
	{
		return childsParents;
	}

	public int getChildEndIndex()
	{
		return childEndIndex;
	}

	public short getDtoDictIndex()
	{
		return dtoDictIndex;
	}

	public short getDtoGroupIndex()
	{
		return dtoGroupIndex;
	}

	/**
	 * Sets or clears the modified flag of every field.
	 */
	public void setAllModifiedFields(boolean allModified)
	{
		Arrays.fill(modified, (byte) (allModified ? 1 : 0));
	}

	/**
	 * Sets the field with the given tag; value must have that field's type.
	 */
	public abstract void setDtoValue(int tag, Object value) throws Exception;
}
