/*
 * Holds one PAP record as a positional value array. The integer constants index into both `values`
 * and the parallel `modified` flag array. Every typed setter stores its value and also marks that
 * slot modified. The generic `setDtoValue` dispatches by index, and `createFilterElement` turns
 * every non-null slot into an equality condition on a `PAPDtoHandle` query. The record has no
 * child DTOs, so all child-DTO accessors throw. `toString` and `dumpDto` write each field as a
 * text line, and serialization is left entirely to `DtoBase`.
 */
package com.lanbelor.dto.pap;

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

@XmlType(name = "pAPDto", namespace = "http://server.wsdl.lanbelor.com/")
public class PAPDto extends DtoBase implements Externalizable {

	private static final long 	serialVersionUID = 1;
	
	/**
	 * Slot positions 0 to 8 in `values` and `modified`. They match the field indexes that
	 * `PAPDtoHandle` declares, so `Pk` at 0 is the primary-key slot `{0}` there.
	 */
	public static final int	Pk	= 0;
	public static final int	ID	= 1;
	public static final int	Type	= 2;
	public static final int	CreationTime	= 3;
	public static final int	InfoFlag	= 4;
	public static final int	File	= 5;
	public static final int	Data	= 6;
	public static final int	SignedInfo	= 7;
	public static final int	State	= 8;

	/**
	 * Allocates nine slots, one per constant, all starting null and unmodified. The group index 13
	 * equals the group number that each field definition in `PAPDtoHandle` passes.
	 */
	public PAPDto() {
		values = new Object[9];
		modified = new byte[9];
		dtoDictIndex = 0;
		dtoGroupIndex = 13;
	}

	/**
	 * Adopts the caller's arrays as they are, so later changes made through either reference are
	 * seen by both. The arrays need at least nine slots because the accessors index up to `State`
	 * (8).
	 */
	public PAPDto(Object[] values, byte[] modified, Object childsParents[]) {
		this.values = values;
		this.modified = modified;
		dtoDictIndex = 0;
		dtoGroupIndex = 13;
		
	}
	
	public String getPk() {
		return (String)values[Pk];
	}

	public void setPk(String pk) {
		// Each setter raises its slot's flag before storing, so even storing null or an unchanged
		// value counts as a modification for update statements.
		modified[Pk] = 1;
		values[Pk] = pk;
	}

	public String getID() {
		return (String)values[ID];
	}

	public void setID(String ID) {
		modified[PAPDto.ID] = 1;
		values[PAPDto.ID] = ID;
	}

	/**
	 * @return the value of Type as int.
	 */
	public int getTypeIntValue() {
		// Unboxes directly, so a null slot throws `NullPointerException` and a non-Integer value
		// throws `ClassCastException`; use `getType()` when the slot may be empty.
		return ((Integer)values[Type]).intValue();
	}

	public Integer getType() {
		return (Integer)values[Type];
	}

	public void setType(int type1) {
		modified[Type] = 1;
		values[Type] = new Integer(type1);
	}

	public void setType(Integer type1) {
		modified[Type] = 1;
		values[Type] = type1;
	}

	public Date getCreationTime() {
		return (Date)values[CreationTime];
	}

	public void setCreationTime(Date creationTime) {
		modified[CreationTime] = 1;
		values[CreationTime] = creationTime;
	}

	/**
	 * @return the value of InfoFlag as int.
	 */
	public int getInfoFlagIntValue() {
		return ((Integer)values[InfoFlag]).intValue();
	}

	public Integer getInfoFlag() {
		return (Integer)values[InfoFlag];
	}

	public void setInfoFlag(int infoFlag) {
		modified[InfoFlag] = 1;
		values[InfoFlag] = new Integer(infoFlag);
	}

	public void setInfoFlag(Integer infoFlag) {
		modified[InfoFlag] = 1;
		values[InfoFlag] = infoFlag;
	}

	public String getFile() {
		return (String)values[File];
	}

	public void setFile(String file) {
		modified[File] = 1;
		values[File] = file;
	}

	public byte[] getData() {
		return (byte[])values[Data];
	}

	public void setData(byte[] data) {
		modified[Data] = 1;
		values[Data] = data;
	}

	public byte[] getSignedInfo() {
		return (byte[])values[SignedInfo];
	}

	public void setSignedInfo(byte[] signedInfo) {
		modified[SignedInfo] = 1;
		values[SignedInfo] = signedInfo;
	}

	/**
	 * @return the value of State as int.
	 */
	public int getStateIntValue() {
		return ((Integer)values[State]).intValue();
	}

	public Integer getState() {
		return (Integer)values[State];
	}

	public void setState(int state) {
		modified[State] = 1;
		values[State] = new Integer(state);
	}

	public void setState(Integer state) {
		modified[State] = 1;
		values[State] = state;
	}

	public Object[] getValues() {
		return (values);
	}

	/**
	 * Flags every field as modified before adopting the new array, so a later update writes all
	 * columns.
	 */
	public void setValues(Object[] values) {
		setAllModifiedFields(true);
		this.values = values;
	}

	/**
	 * Routes a tag (slot index) to its typed setter, so the modified flag is raised just as with a
	 * direct call. A tag outside 0 to 8 throws an Exception naming the tag.
	 */
	public void setDtoValue(int tag, Object newValue) throws Exception {
		if (tag == Pk) {
			setPk((String)newValue);
			return;
		}
		if (tag == ID) {
			setID((String)newValue);
			return;
		}
		if (tag == Type) {
			// Non-Integer input is parsed from its string form: a Long 5 becomes "5" and then
			// Integer 5, while a value such as "abc" or a null makes the Integer constructor
			// throw.
			if (newValue instanceof Integer)
				setType((Integer)newValue);
			else
				setType (new Integer(newValue+""));
			return;
		}
		if (tag == CreationTime) {
			setCreationTime((Date)newValue);
			return;
		}
		if (tag == InfoFlag) {
			if (newValue instanceof Integer)
				setInfoFlag((Integer)newValue);
			else
				setInfoFlag (new Integer(newValue+""));
			return;
		}
		if (tag == File) {
			setFile((String)newValue);
			return;
		}
		if (tag == Data) {
			setData((byte[])newValue);
			return;
		}
		if (tag == SignedInfo) {
			setSignedInfo((byte[])newValue);
			return;
		}
		if (tag == State) {
			if (newValue instanceof Integer)
				setState((Integer)newValue);
			else
				setState (new Integer(newValue+""));
			return;
		}
		throw new Exception("Unknown PAPDto Tag:" + tag);
	}

	/**
	 * There is no child DTO at any dictionary index, so this and the two methods after it always
	 * throw.
	 */
	public Object getDto(int dtoDictIndex) throws Exception {
		throw new Exception("getDto .. Unknown dtoDictIndex" + dtoDictIndex);
	}

	public void addOrSetDto(DtoBase newdto) throws Exception {
		int index = newdto.getDtoDictIndex();
		throw new Exception("addDto .. Unknown dtoDictIndex" + index);
	}

	public void setDto(int tag, Object newvalue) throws Exception {
		throw new Exception("addDto .. Unknown dtoDictIndex" + tag);
	}

	/**
	 * Starts a fetch for `PAPDto` rows, joined under `parentfel` when one is given, and adds a
	 * condition for each field that currently holds a value.
	 */
	public FilterElement createFilterElement(Filter f, FilterElement parentfel, boolean isORRelation) {

        FilterElement fel = null;

        if (parentfel != null) {
            fel = f.createFetchResultAndRelationJoin(parentfel, new PAPDtoHandle());
        } else {
            fel = f.createFetchResultAndRelation(new PAPDtoHandle());
        }

        FilterGroup fgrp = null;

        // The first non-null slot opens the group as OR or AND according to `isORRelation`, and
        // each later one is added with AND. For example, with only `Pk` and `State` set, the
        // result is `0 = pk`, then AND `8 = state`.
        for (int i=0; i< values.length; i++) {
            if (values[i] != null) {
                FilterValue fv = new FilterValue(i, "=", values[i]);
                if (fgrp == null) {
                    if (isORRelation) fgrp = fel.createORFilterGroup(fv);
                    else fgrp = fel.createANDFilterGroup(fv);
                } else {
                    fgrp.setANDValue(fv);
                }
            }
        }
        return (fel);
    }

/*************************************************************************************************
 *  The following methods are just a convenience for the developers to debug DTOs
 *************************************************************************************************/

	public String toString() { return toStringDto(false, false); }

	/**
	 * The exceptions are printed rather than rethrown, so a failed dump still returns whatever
	 * text reached the buffer.
	 */
	public String toStringDto(boolean dumpChilds, boolean dumpAll) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			dumpDto(baos, dumpChilds, dumpAll);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
			baos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return (baos.toString());
	}

	public void dumpDto(OutputStream os, boolean dumpChilds, boolean dumpAll) {
		try {
			dumpDto(os, dumpChilds, dumpAll, new HashMap<String, DtoBase>());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dumpDto(OutputStream os, boolean dumpChilds, boolean dumpAll, HashMap<String, DtoBase> map) throws Exception {

		os.write("*********************** d u m p D t o PAPDto ****** S T A R T ******\n".getBytes());
		os.write(("********  Pk = '" + values[Pk] + "'\n").getBytes());
		os.write(("********  ID = '" + values[ID] + "'\n").getBytes());
		os.write(("********  Type = '" + values[Type] + "'\n").getBytes());
		os.write(("********  CreationTime = '" + values[CreationTime] + "'\n").getBytes());
		os.write(("********  InfoFlag = '" + values[InfoFlag] + "'\n").getBytes());
		os.write(("********  File = '" + values[File] + "'\n").getBytes());
		// Byte-array fields print through `Object.toString`, which gives the array's type and hash
		// text rather than its content.
		os.write(("********  Data = '" + values[Data] + "'\n").getBytes());
		os.write(("********  SignedInfo = '" + values[SignedInfo] + "'\n").getBytes());
		os.write(("********  State = '" + values[State] + "'\n").getBytes());

		map.put("PAPDto", null);

		if (dumpChilds || dumpAll) {
			if (!dumpAll) dumpChilds = false;
		}

	}

	
	/**
	 * Writes the state through `DtoBase` and then flushes the stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.flush();
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
	}

}
