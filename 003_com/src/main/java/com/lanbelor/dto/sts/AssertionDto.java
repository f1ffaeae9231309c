package com.lanbelor.dto.sts;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlType;

/**
 * The Tag constants index both values and modified, so both arrays have exactly five slots; a new
 * field needs a new index, larger arrays and a matching DTOFieldDef position in
 * AssertionDtoHandle.
 */
@XmlType(name = "assertionDto", namespace = "http://server.wsdl.example/")
public class AssertionDto extends DtoBase implements Externalizable
{
	private static final long serialVersionUID = 1L;

	public static final int Pk = 0;
	public static final int CreationDate = 1;
	public static final int ValidTo = 2;
	public static final int ValidFrom = 3;
	public static final int State = 4;

	public AssertionDto()
	{
		super();
		values = new Object[5];
		modified = new byte[5];
		dtoDictIndex = 0;
		// dtoDictIndex 0 is the same index the handle looks for in dtoHandles before it writes
		// this DTO.
		dtoGroupIndex = 14;
	}

	public AssertionDto(Object[] values, byte[] modified,
			Object[] childsParents)
	{
		super();
		// The arrays are adopted by reference, so the caller and this DTO share them and later
		// writes through either are seen by both.
		this.values = values;
		this.modified = modified;
		this.dtoDictIndex = 0;
		this.dtoGroupIndex = 14;
	}

	/**
	* Get the field value for <code>Pk</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The primary key - the assertion ID is used 
	* @return The Pk value.
	*/
	public java.lang.String getPk()
	{
		return (java.lang.String)values[Pk];
	}

	/**
	* Set the field value for <code>Pk</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The primary key - the assertion ID is used 
	* @param pk The Pk value.
	*/
	public void setPk(java.lang.String pk)
	{
		this.modified[Pk] = 1;
		this.values[Pk] = pk;
	}

	/**
	* Get the field value for <code>CreationDate</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* the creatin date of the assertion
	* @return The CreationDate value.
	*/
	public java.util.Date getCreationDate()
	{
		return (java.util.Date)values[CreationDate];
	}

	/**
	* Set the field value for <code>CreationDate</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* the creatin date of the assertion
	* @param creation_date The CreationDate value.
	*/
	public void setCreationDate(java.util.Date creation_date )
	{
		this.modified[CreationDate] = 1;
		this.values[CreationDate] = creation_date;
	}

	/**
	* Get the field value for <code>ValidTo</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* valid date of the assertion TO
	* @return The ValidTo value.
	*/
	public java.util.Date getValidTo()
	{
		return (java.util.Date)values[ValidTo];
	}

	/**
	* Set the field value for <code>ValidTo</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* valid date of the assertion TO
	* @param valid_date_to The ValidTo value.
	*/
	public void setValidTo(java.util.Date valid_date_to )
	{
		this.modified[ValidTo] = 1;
		this.values[ValidTo] = valid_date_to;
	}

	/**
	* Get the field value for <code>ValidFrom</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* valid date of the assertion FROM
	* @return The ValidFrom value.
	*/
	public java.util.Date getValidFrom()
	{
		return (java.util.Date)values[ValidFrom];
	}

	/**
	* Set the field value for <code>ValidFrom</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* valid date of the assertion FROM
	* @param valid_date_from The ValidFrom value.
	*/
	public void setValidFrom(java.util.Date valid_date_from )
	{
		this.modified[ValidFrom] = 1;
		this.values[ValidFrom] = valid_date_from;
	}

	/**
	* Get the field value for <code>State</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The state of the assertion
	* @return The State value.
	*/
	public int getStateIntValue()
	{
		// This throws NullPointerException while State is unset; getState returns null instead.
		return ((Integer)values[State]).intValue();
	}

	/**
	* Get the field value for <code>State</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The state of the assertion
	* @return The State value.
	*/
	public java.lang.Integer getState()
	{
		return (java.lang.Integer)values[State];
	}

	/**
	* Set the field value for <code>State</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The state of the assertion
	* @param type_state The State value.
	*/
	public void setState( int type_state )
	{
		this.modified[State] = 1;
		this.values[State] = new Integer( type_state );
	}

	/**
	* Set the field value for <code>State</code> field.<BR>
	*
	* <B>Description:</B><BR>
	* The state of the assertion
	* @param type_state The State value.
	*/
	public void setState(java.lang.Integer type_state )
	{
		this.modified[State] = 1;
		this.values[State] = type_state ;
	}

	//GETTER SETTER for all Fields-----------------END----------------

	/**
	 * returns all values of the fields of this class in an array. The index of
	 * the array corresponds to the index Tag.
	 * 
	 * @return Object[] The field values of this class.
	 */
	@Override
    public Object[] getValues()
	{
		return values;
	}

	public void setValues(Object[] newValues)
	{
		// Flags are set before the array is swapped, so the flags refer to the slots of newValues.
		this.setAllModifiedFields(true); // mark all fields as modified
		this.values = newValues;
	}

    public void setDtoValue(int tag, Object value) throws Exception
	{
		if (tag == Pk)
			setPk((java.lang.String)value);
		else
		if (tag == CreationDate)
			setCreationDate((java.util.Date)value);
		else
		if (tag == ValidTo)
			setValidTo((java.util.Date)value);
		else
		if (tag == ValidFrom)
			setValidFrom((java.util.Date)value);
		else
		if (tag == State)
		{
			// Any other type goes through its string form, so Long 3 becomes "3" and then 3; null
			// becomes "null" and, like any non-numeric text, throws NumberFormatException.
			if(value instanceof Integer)
			  setState((Integer)value);
			else
				setState(new Integer(value+""));
		}
		else
			throw new Exception("Unknown AssertionDto Tag:" + tag);
	}

    /**
     * These three always throw, because no dtoDictIndex is accepted by this DTO.
     */
    public Object getDto(int dtoDictIndex) throws Exception
	{
		//not found
		throw new Exception("getDto .. Unknown dtoDictIndex" + dtoDictIndex);
	}

    public void addOrSetDto(DtoBase obj) throws Exception
	{
		short dtoDictIndex = obj.getDtoDictIndex();
		//not found
		throw new Exception("addDto .. Unknown dtoDictIndex" + dtoDictIndex);
	}

    public void setDto(int dtoDictIndex, Object obj) throws Exception
	{
		//not found
		throw new Exception("addDto .. Unknown dtoDictIndex" + dtoDictIndex);
	}

	/**
	 * Utility method that creates a FilterElement wich is connected to this
	 * DTO-Type. Every non null field value is added as an "=" FilterValue.
	 * 
	 * @see com.melvitro.dto.filter.Filter
	 * @see com.melvitro.dto.filter.FilterValue
	 * @see com.melvitro.dto.filter.FilterGroup
	 * @param f
	 *            Filter the filter is the calling filter for creating the filter
	 *            elements .. the child parts of the DtoTypes.
	 * @param parentfel
	 *            FilterElement if it is null the FilterElement is created with
	 *            f.createFetchResultAndRelation(), otherwise the FilterElement
	 *            is a child joined to the parent FilterElement parentfel
	 * @param isORRelation
	 *            boolean if true the FilterElements have OR-Relation otherwise
	 *            AND-Relation
	 */
    public FilterElement createFilterElement(
		Filter f,
		FilterElement parentfel,
		boolean isORRelation)
	{
		FilterElement fel;
		if (parentfel != null)
			fel = f.createFetchResultAndRelationJoin(
					parentfel,
					new AssertionDtoHandle());
		else
			fel = f.createFetchResultAndRelation(new AssertionDtoHandle());

		FilterGroup fgrp = null;
		// Each non-null slot becomes an "=" condition keyed by its Tag index. Only the first one
		// picks OR or AND for the new group; later ones are added with setANDValue. If every value
		// is null, no group is created.
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				FilterValue fv = new FilterValue(i, "=", values[i]);
				if (fgrp == null)
				{
					if (isORRelation)
						fgrp = fel.createORFilterGroup(fv);
					else
						fgrp = fel.createANDFilterGroup(fv);
				}
				else
					fgrp.setANDValue(fv);
			}
		}
		return fel;
	}

	/**
	 * Overriden toString method that returns a String with all field data. We
	 * Use the toStringDto method.
	 * 
	 * @return String All field data.
	 */
	@Override
    public String toString()
	{
		return toStringDto(false, false);
	}

	/**
	 * Common method that returns a String with all field data.
	 * 
	 * @see #dumpDto(java.io.OutputStream, boolean, boolean)
	 * @param dumpChilds
	 *            true will also dump the childs as Strings Tree (Default: false)
	 * @param dumpAll
	 *            it allows dump the recursion
	 * @return String All field data.
	 */
	public String toStringDto(boolean dumpChilds, boolean dumpAll)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// The inner finally closes the buffer even when dumping fails. The outer catch only
			// prints, so a partial dump is still returned.
			try
			{
				dumpDto(out, dumpChilds, dumpAll);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * dumps the DTO to an Outputstream. Attention: All default
	 * Implementation ignore recursion loops. If you need this please overwrite
	 * the dumpDto method
	 * 
	 * @see #dumpDto(OutputStream os, boolean dumpChilds, boolean dumpAll,
	 *      HashMap map)
	 * @param os
	 *            OutputStream where to dump
	 * @param dumpChilds
	 *            if true the dump will also dump the childs and the childs childs
	 *            ...
	 * @param dumpAll
	 */
	public void dumpDto(java.io.OutputStream os, boolean dumpChilds, boolean dumpAll)
	{
		try
		{
			dumpDto(os, dumpChilds, dumpAll, new HashMap<String, DtoBase>());
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * dumps the DTO to an Outputstream. Attention: All default
	 * Implementation ignore recursion loops. If you need this please overwrite
	 * the dumpDto method
	 * 
	 * @param os
	 *            OutputStream where to dump
	 * @param dumpChilds
	 *            if true the dump will also dump the childs and the childs childs
	 *            ...
	 * @param dumpAll
	 *            dump all data of the database plus all DB recursive relations
	 * @param map
	 *            Map to hold the recursions
	 */
	public void dumpDto(java.io.OutputStream os, boolean dumpChilds, boolean dumpAll,
			HashMap<String, DtoBase> map) throws Exception
	{
		os.write("*********************** d u m p D t o AssertionDto ****** S T A R T ******\n".getBytes());
		os.write((
				"********  Pk = '" + values[Pk] + "'\n")
				.getBytes());
		os.write((
				"********  creationDate = '" + values[CreationDate] + "'\n")
				.getBytes());
		os.write((
				"********  validTo = '" + values[ValidTo] + "'\n")
				.getBytes());
		os.write((
				"********  validFrom = '" + values[ValidFrom] + "'\n")
				.getBytes());
		os.write((
				"********  state = '" + values[State] + "'\n")
				.getBytes());
		// The key alone marks this type as visited; the stored value is null.
		map.put("AssertionDto", null); // add it in order stop the recursion
		//set the "dumpChilds" if necessary
		if ((dumpChilds || dumpAll) && !dumpAll)
			dumpChilds = false; // do not dump other just on one level
	}

	@Override
    public void writeExternal(ObjectOutput out) throws IOException
	{
		// Only the superclass state is written, and readExternal reads it back the same way;
		// nothing is added at this level.
		super.writeExternal(out);
		out.flush();
	}

	@Override
    public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		super.readExternal(in);
	}
}
