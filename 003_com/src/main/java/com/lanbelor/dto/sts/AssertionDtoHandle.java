/*
 * Maps AssertionDto onto a database table for the generic DTO layer. The constructor passes the
 * superclass five field definitions and registers Pk as the primary key in DtoKeyHolder. Each
 * insert, update and delete method acts only while handle index 0 is still in dtoHandles, removes
 * it once the DTO has been handled, and returns the row count that executeInsertUpdate reports.
 * The two insert paths first fill empty primary keys with a GUID and empty foreign keys from the
 * shared map or the parent DTO. They then store the DTO in that map under "AssertionDto", so later
 * handles in the same call can read its key.
 */
package com.lanbelor.dto.sts;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoKeyHolder;
import com.melvitro.dto.base.FastVecInt;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.PreferedInsertPkValue;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.db.DBConnect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AssertionDtoHandle extends DTOBaseHandle
{

	private static final long serialVersionUID = 1L;

    /**
     * Returns a new instance each time, so the new handle does not share the dto field that
     * getNewDto sets on this one.
     */
    public DTOBaseHandle getNewHandle()
	{
		return new AssertionDtoHandle();
	}

	public AssertionDtoHandle()
	{
		// The order of the field definitions must match the AssertionDto index constants (Pk 0,
		// creationDate 1, validTo 2, validFrom 3, state 4), and the sixth argument repeats that
		// index. Reordering only one side would write values into the wrong columns. The trailing
		// array {0} passes index 0 to the superclass.
		super("AssertionDto", "com.lanbelor.dto.sts",
				"ASS", "****** The Treatment Relation Service DTO ******", 0,
				new Object[] {
		               new DTOFieldDef("Pk", "ASS_PK", "java.lang.String", "char", 128, 0, "", "", true, "", "The primary key - the assertion ID is used ", "", false, 1, "ASS", -1, 14, 0, null),
		               new DTOFieldDef("creationDate", "ASS_CDA", "java.util.Date", "Date", 0, 1, "", "", false, "", "the creatin date of the assertion", "", false, 6, "ASS", -1, 14, 0, null),
		               new DTOFieldDef("validTo", "ASS_TDA", "java.util.Date", "Date", 0, 2, "", "", false, "", "valid date of the assertion TO", "", false, 6, "ASS", -1, 14, 0, null),
		               new DTOFieldDef("validFrom", "ASS_FDA", "java.util.Date", "Date", 0, 3, "", "", false, "", "valid date of the assertion FROM", "", false, 6, "ASS", -1, 14, 0, null),
		               new DTOFieldDef("state", "ASS_STA", "java.lang.Integer", "TINYINT", 0, 4, "", "", false, "", "The state of the assertion ", "", false, 2, "ASS", -1, 14, 0, null)},
				new int[] { 0 });
		// Runs on every construction, so addPrimary is called again for "AssertionDto" each time a
		// handle is created.
		initDtoKeyHolder();
	
	}

     public static void initDtoKeyHolder()
     {
           // Repeats the Pk definition from the constructor's field array; the two must be kept
           // identical.
           DtoKeyHolder.getInstance().addPrimary("AssertionDto", new DTOFieldDef("Pk", "ASS_PK", "java.lang.String", "char", 128, 0, "", "", true, "", "The primary key - the assertion ID is used ", "", false, 1, "ASS", -1, 14, 0, null));
     
     }

	/**
	 * A static registry is not part of the serialized state, so the key is registered again when a
	 * handle is deserialized in a JVM that never ran the constructor.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
	ClassNotFoundException
{
    initDtoKeyHolder();
}
	/** sets some default values to the DTO.
	*  @param ccDto the dto to set the defaults
	* @throws Exception 
	*/
	public static void setDtoDefValues(AssertionDto ccDto) throws Exception
	{
		// Each date gets its own new Date(), so the three timestamps can differ by a few
		// milliseconds. State starts at 0 and Pk gets a fresh GUID.
		ccDto.setDtoValueFast(AssertionDto.Pk, Utilities.generateGUID(new Object()));
				ccDto.setDtoValueFast(AssertionDto.CreationDate, new Date());
				ccDto.setDtoValueFast(AssertionDto.ValidTo, new Date());
				ccDto.setDtoValueFast(AssertionDto.ValidFrom, new Date());
				ccDto.setDtoValueFast(AssertionDto.State, new Integer(0));
				
	}

    public DtoBase getNewDto() throws Exception
    {
		// Keeps the new DTO in the inherited dto field as well as returning it, and replaces that
		// field on every call.
		dto = new AssertionDto();
		return dto;
    }

    public int insert(
			DBConnect dbconn, 
			DtoBase dto, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles)
			throws Exception
	{
		// The map starts empty here, so a foreign key can only come from the DTO's parent, not
		// from a sibling inserted earlier.
		return _insert(dbconn, dto, dtoHandles, baseHandles, new HashMap<String, DtoBase>());
	}

    public int insertOrUpdate(
			DBConnect dbconn, 
			DtoBase dto, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles)
			throws Exception
	{ 
		// Same as insert: the reference map is new and empty for this top-level call.
		return _insertOrUpdate(dbconn, dto, dtoHandles, baseHandles, new HashMap<String, DtoBase>());
	}

    public int _insert(
			DBConnect dbconn, 
			DtoBase dtoB, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles,
			HashMap<String, DtoBase> map)
			throws Exception
	{
		AssertionDto dto =
			(AssertionDto)dtoB;
		int modified = 0;
		// The contains/remove pair on index 0 means a second pass over the same dtoHandles does
		// nothing, which prevents a double insert.
		if (dtoHandles.contains(0))
		{
			for (int i = 0; i < pKIndexes.length; i++)
			{
				// An empty key is filled with a GUID. The debug message prints the loop position
				// i, not the field index pKIndexes[i].
				if (dto.getDtoValue(pKIndexes[i]) == null)
				{
					dbconn.stl().debug("One of the PrimaryKey(s) is empty -> generate it for (DTO.index >"+i+")");
					dto.setDtoValueFast(pKIndexes[i], Utilities.generateGUID(new Object()));
				}
				
			}
                // set the foreign key values from the refMap
	            for(int i=0 ; i < vecForeign.size() ; i++)
	            {
	            	ForeignHolder foreignHolder = vecForeign.elementAt(i); 
	                // A foreign key is only filled when empty. Lookup order is the reference map
	                // by DTO name, then getParentDto. It throws if no parent is found or if the
	                // parent's value at getParentIndex() is null. For example, a parent index of 0
	                // copies parent.getValues()[0] into getMyIndex().
	                if (dto.getDtoValue(foreignHolder.getMyIndex()) == null)
	                {
	    				dbconn.stl().debug("One of the ForeignKey(s) is empty -> generate it for (DTO.index >"+foreignHolder.getMyIndex()+")");
	    				dbconn.stl().debug("Try to get ForeignKey from refMap: >"+foreignHolder.getDtoName()+ " with index >"+foreignHolder.getParentIndex()); 
	    			    DtoBase parent = map.get(foreignHolder.getDtoName());
	                    if(parent == null)
	                    {
	                        dbconn.stl().trace("Parent from refMap is null ! ParentDTO: >"+foreignHolder.getDtoName()+ " with index >"+foreignHolder.getParentIndex()+" try to get it from ParentDTO ...");
	                        parent = dto.getParentDto(foreignHolder.getDtoDictIndex()); // try to get it from the ParentDto (if exist ....)
	                    }
	                    if(parent == null)
	                        throw new Exception("ParentDTO ("+foreignHolder.getDtoName()+") not found. ");
	                            
	                    Object objForeign = parent.getValues()[foreignHolder.getParentIndex()];
	                    if(objForeign == null)
	                        throw new Exception("ParentDTO ("+foreignHolder.getDtoName()+") found but PrimaryKey (index:"+foreignHolder.getParentIndex()+" for this ForeignKey is empty");
	                    
	                    dto.setDtoValueFast(foreignHolder.getMyIndex(), objForeign);
	                }
	            } 
	        
			dto.setAllModifiedFields(false); // to insert all fields
			//put this dto into the refMap
			map.put("AssertionDto", dto);

			// The insert statement is built from the full values array, not only the modified
			// ones.
			PreparedStatement sql =
				createInsertSql(dbconn, dto.getValues(), getFields());
			modified += dbconn.executeInsertUpdate(sql);
			dtoHandles.remove(0);
		}
		return modified;
	}

    public int _insertOrUpdate(
			DBConnect dbconn, 
			DtoBase dtoB, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles,
			HashMap<String, DtoBase> map)
			throws Exception
	{
		AssertionDto dto = (AssertionDto)dtoB;
		int modified = 0;
		if (dtoHandles.contains(0))
		{ // This DTO could exist already and it should be updated
			boolean isUpdate = true; // we try to update
			// first look at the Primary Keys
			for (int i = 0; i < pKIndexes.length; i++)
			{
				Object pkObj = dto.getDtoValue(pKIndexes[i]);
				// A PreferedInsertPkValue acts as a marker: it is replaced by its getPkFor() value
				// and forces an INSERT. For example, Pk null gives a GUID and an insert, and Pk
				// "abc" stays as it is and leads to an update. One such key anywhere switches the
				// whole DTO to insert.
				if (pkObj == null || pkObj instanceof PreferedInsertPkValue)
				{ // null or PreferedInsertPkValue -> set the primary key and insert
    				if (pkObj == null)
    					dbconn.stl().debug("One of the PrimaryKey(s) is empty -> generate it for (DTO.index >"+i+")");
    				else
    					dbconn.stl().debug("PreferedInsertPkValue found for (DTO.index >"+i+")");
    				
                    dto.setDtoValueFast(pKIndexes[i], pkObj == null ? Utilities.generateGUID(new Object()) : ((PreferedInsertPkValue) pkObj).getPkFor() );
                    isUpdate = false; // primary key are unknown -> not update, do INSERT
				}
			}	
            // set the foreign key values from the refMap
            for(int i=0 ; i < vecForeign.size() ; i++)
            {
            	ForeignHolder foreignHolder = vecForeign.elementAt(i); 
                // Same foreign-key resolution as in _insert, with the same two exceptions.
                if (dto.getDtoValue(foreignHolder.getMyIndex()) == null)
                {
    				dbconn.stl().debug("One of the ForeignKey(s) is empty -> generate it for (DTO.index >"+foreignHolder.getMyIndex()+")");
    				dbconn.stl().debug("Try to get ForeignKey from refMap: >"+foreignHolder.getDtoName()+ " with index >"+foreignHolder.getParentIndex() ); 
    			    DtoBase parent = map.get( foreignHolder.getDtoName());
                    if(parent == null)
                    {
                        dbconn.stl().trace("Parent from refMap is null ! ParentDTO: >"+foreignHolder.getDtoName()+ " with index >"+foreignHolder.getParentIndex()+" try to get it from ParentDTO ...");
                        parent = dto.getParentDto(foreignHolder.getDtoDictIndex()); // try to get it from the ParentDto (if exist ....)
                    }
                    if(parent == null)
                        throw new Exception("ParentDTO ("+ foreignHolder.getDtoName()+") not found. ");
                            
                    Object objForeign = parent.getValues()[foreignHolder.getParentIndex()];
                    if(objForeign == null)
                        throw new Exception("ParentDTO ("+foreignHolder.getDtoName()+") found but PrimaryKey (index:"+foreignHolder.getParentIndex()+" for this ForeignKey is empty");
                    
                    dto.setDtoValueFast(foreignHolder.getMyIndex(), objForeign);
                }
            }	                            
    		
			//put this dto into the refMap
			map.put("AssertionDto", dto);
    		// Update path: if areKeysNotNull fails or nothing was modified, the handle is still
    		// removed so it is not retried, and 0 is returned.
    		if (isUpdate)
    		{
				// Ignore not modified Dtos at Update!
            	if (!areKeysNotNull(dto.getValues(), "AssertionDto") || !dto.isDtoModified())
    			{
            		dbconn.stl().trace("No "+"AssertionDto"+".update   Dto Primary or Foreign null or DTO has not been modified.  and remove Dto from vecDtoHandles !!!! ");
    				dtoHandles.remove(0);
    				return modified; // ignore Dtos with KEy's null at update
    			}
				PreparedStatement sql =
    				createUpdateSql(dbconn, dto.getValues(), getFields(),dto.getAllModifiedFields());
				modified += dbconn.executeInsertUpdate(sql);
				dtoHandles.remove(0);
    		}
    		else
    		{ // here INSERT
				// Insert path for DTOs whose key was generated or supplied by
				// PreferedInsertPkValue.
				dto.setAllModifiedFields(false); // to insert all fields
				PreparedStatement sql =
					createInsertSql(dbconn, dto.getValues(), getFields());
				modified += dbconn.executeInsertUpdate(sql);
				dtoHandles.remove(0);
    		}
		}
		return modified;
	}

    public int updateWithPk(
			DBConnect dbconn, 
			DtoBase dtoB, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles)
			throws Exception
	{
		AssertionDto dto =
			(AssertionDto)dtoB;
		int modified = 0;
		if (dtoHandles.contains(0))
		{ 
			dbconn.stl().debug("Start SQL-updateWithPk at:AssertionDto");
			//NB .. ignore Dtos with Keys null
            if (!arePrimaryKeysNotNull(dto.getValues(), "AssertionDto") || !dto.isDtoModified())
			{
	    		dbconn.stl().debug("No "+"AssertionDto"+".updateWithPk   Dto Primary or Foreign null or DTO has not been modified.  and remove Dto from vecDtoHandles !!!! ");
				dtoHandles.remove(0);
				return modified; // ignore Dtos with KEy's null at update
			}
			PreparedStatement sql =
				createUpdateSql(dbconn, dto.getValues(), getFields(), dto.getAllModifiedFields());
			modified += dbconn.executeInsertUpdate(sql);
			dtoHandles.remove(0);
		}
		return modified;
	}

    public int deleteWithPk(
			DBConnect dbconn, 
			DtoBase dtoB, 
			FastVecInt dtoHandles,
			DTOBaseHandle[] baseHandles)
			throws Exception
	{
		AssertionDto dto =
			(AssertionDto)dtoB;
		int modified = 0;
		if (dtoHandles.contains(0))
		{ 
			dbconn.stl().debug("Start SQL-deleteWithPk at:AssertionDto");
			// Delete only needs a non-null primary key; modified flags are not checked.
			if (!arePrimaryKeysNotNull(dto.getValues(), "AssertionDto"))
			{
	    		dbconn.stl().debug("No "+"AssertionDto"+".deleteWithPk Dto Primary null  and remove Dto from vecDtoHandles !!!! ");
				dtoHandles.remove(0);
				return modified;
			}
			
			PreparedStatement sql =
				createDeleteSql(
					dbconn,
					dto.getValues(),
					getFields());
			modified += dbconn.executeInsertUpdate(sql);
			dtoHandles.remove(0);
		}
		return modified;
	}

    /**
     * Applies the defaults from setDtoDefValues and appends "AssertionDto" to vec, so the caller
     * can see which DTO types received defaults.
     */
    public void fillAllDefault(AssertionDto dto, Vector<String> vec) throws Exception
    {
        setDtoDefValues(dto);
        vec.add("AssertionDto");
    }
}
