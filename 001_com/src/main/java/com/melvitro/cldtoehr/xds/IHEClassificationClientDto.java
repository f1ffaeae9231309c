package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.ClientDtoBase;

import java.io.Serializable;

/**
* Tags -------------------------- Fields--------------------------------
*   0   	 NodeRepresentation           : String
*   1   	 Value                        : String
*   2   	 Schema                       : String[]
*/

public class IHEClassificationClientDto extends ClientDtoBase   implements Serializable
{
	/**
	 * Each tag is an index into both values and modified. The tags must stay within 0..2 to fit
	 * the arrays of size 3 and must match the cases in setDtoValue.
	 */
	public static final int NodeRepresentation = 0;
	public static final int Value = 1;
	public static final int Schema = 2;
	


	public IHEClassificationClientDto() 
	{
		values = new Object[3];
		modified = new byte[3];
		dtoDictIndex=7;
		dtoGroupIndex= 5;
	}
	
	/**
	 * The arrays are stored as given, without a length check. They need at least 3 slots for the
	 * getters and setters to work.
	 */
	public IHEClassificationClientDto(Object [] values, byte []modified, Object[]childsParents)
	{
		this.values = values;
		this.modified = modified;
		dtoDictIndex=7;
		dtoGroupIndex=5;
	}
	
	
	/**
	 * dtoDictIndex is taken from the source dto, while dtoGroupIndex is always set to 5.
	 */
	public IHEClassificationClientDto(ClientDtoBase dto)
	{
		this.values = dto.getValues();
		this.modified = dto.getModified();
		this.childsParents = dto.getChildsParents();
		this.childEndIndex = dto.getChildEndIndex(); 
		dtoDictIndex = dto.getDtoDictIndex();
		dtoGroupIndex=5;
	}
	
	
	/**
	 * Method getNodeRepresentation.
	 * @return String
	 */
	public String getNodeRepresentation()
	{
		return (String)values[NodeRepresentation];
	}

	/**
	 * Method setNodeRepresentation.
	 * @param nodeRepresentation The nodeRepresentation to set
	 */
	public void setNodeRepresentation(String nodeRepresentation)
	{
		// The flag is set to 1 on every call, even when the new value equals the old one.
		modified[NodeRepresentation] = 1;
		values[NodeRepresentation] = nodeRepresentation;
	}

	/**
	 * Method getValue.
	 * @return String
	 */
	public String getValue()
	{
		return (String)values[Value];
	}

	/**
	 * Method setValue.
	 * @param value The value to set
	 */
	public void setValue(String value)
	{
		modified[Value] = 1;
		values[Value] = value;
	}

	/**
	 * Method getSchema.
	 * @return String[]
	 */
	public String[] getSchema()
	{
		return (String[])values[Schema];
	}

	/**
	 * Method setSchema.
	 * @param schema The schema to set
	 */
	public void setSchema(String[] schema)
	{
		modified[Schema] = 1;
		values[Schema] = schema;
	}

	/**
	 * Method getValues.
	 * @return Object[]
	 */
	public Object[] getValues()
	{
		return values;
	}

	/**
	 * Method setValues.
	 * @param values The values to set
	 */
	public void setValues(Object[] values)
	{
		// Replacing the whole array marks every field modified, whatever the new contents are.
		setAllModifiedFields(true);
		this.values = values;
	}

	/**
	 * tag must be one of the tag constants, and value must have that field's type, or the cast
	 * throws ClassCastException. Any other tag throws Exception.
	 */
	public void setDtoValue(int tag, Object value)
		throws Exception
	{
		switch(tag)
		{
			case 0: this.setNodeRepresentation((String)value); 
			break;
			case 1: this.setValue((String)value); 
			break;
			case 2: this.setSchema((String[])value); 
			break;
			default: throw new Exception("Unknown IHEClassificationClientDto Tag:"+tag );
		}
	}
}
