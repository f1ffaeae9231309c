/*
 * Describes table `PAP` to the generic DTO layer and performs its write operations. The
 * constructor passes nine column definitions and primary-key index `{0}` to `DTOBaseHandle`. It
 * also registers `Pk` with the shared `DtoKeyHolder`, and `readObject` repeats that registration
 * after deserialization. The insert, update and delete methods act only while index 0 is still
 * pending in `dtoHandles`. They fill missing primary keys with GUIDs and copy missing foreign keys
 * from parents found in a name-keyed map. They then run the SQL built by the base handle and
 * remove index 0. The returned count sums the results of `executeInsertUpdate`.
 */
package com.lanbelor.dto.pap;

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

public class PAPDtoHandle extends DTOBaseHandle
{
     private static final long serialVersionUID = 1l;

  public DTOBaseHandle getNewHandle() {
    return new PAPDtoHandle();
  }

  public PAPDtoHandle() { 
    // Passes the DTO name, package, table name, description and the nine column definitions to
    // `DTOBaseHandle`. Each definition's sixth argument equals its `PAPDto` slot constant, and the
    // closing `{0}` lists the primary-key slots that the insert methods read as `pKIndexes`.
    super( "PAPDto", "com.lanbelor.dto.pap", "PAP", "****** The PAP Service DTO ******",0,
    new Object[]{
      new DTOFieldDef("Pk","PAP_PK", "java.lang.String", "char", 128, 0,"","",true,"","The primary key","",false,1,"PAP",-1,13,0,null),
      new DTOFieldDef("ID","PAP_ID", "java.lang.String", "varchar", 128, 1,"","",false,"","The ID of the policy or owner of the policy. ","",false,1,"PAP",-1,13,0,null),
      new DTOFieldDef("Type","PAP_TYPE", "java.lang.Integer", "TINYINT", 0, 2,"","",false,"","Type of policy","",false,2,"PAP",-1,13,0,null),
      new DTOFieldDef("CreationTime","PAP_CREATIONTIME", "java.util.Date", "Date", 0, 3,"","",false,"","CreationTime of the policy.","",false,6,"PAP",-1,13,0,null),
      new DTOFieldDef("InfoFlag","PAP_INFOFLAG", "java.lang.Integer", "TINYINT", 0, 4,"","",false,"","Info flag with additional information (=Bit flag)","",false,2,"PAP",-1,13,0,null),
      new DTOFieldDef("File","PAP_FILE", "java.lang.String", "varchar", 256, 5,"","",false,"","Path of the file where the policy is stored, if it's not stored in the data cell.","",false,1,"PAP",-1,13,0,null),
      new DTOFieldDef("Data","PAP_DATA", "byte[]", "BLOB", 0, 6,"","",false,"","Data of policy","",false,0,"PAP",-1,13,0,null),
      new DTOFieldDef("SignedInfo","PAP_SIGNEDINFO", "byte[]", "BLOB", 0, 7,"","",false,"","Information about the signature of the policy.","",false,0,"PAP",-1,13,0,null),
      new DTOFieldDef("State","PAP_STATE", "java.lang.Integer", "TINYINT", 0, 8,"","",false,"","State of the policy.","",false,2,"PAP",-1,13,0,null)
     },
     new int[]{0});
  // initialize DtoKeyHolder
    initDtoKeyHolder();
  }

/*************************************************************************************************
 *  The following methods are used internally
 *************************************************************************************************/
			
  public static void initDtoKeyHolder() {
    DtoKeyHolder keyholder = DtoKeyHolder.getInstance();
    // Registers `Pk` (column `PAP_PK`) as the primary key of "PAPDto" in the singleton holder. It
    // runs on every construction, so the registration may repeat.
    keyholder.addPrimary("PAPDto", new DTOFieldDef("Pk","PAP_PK", "java.lang.String", "char", 128, 0,"","",true,"","The primary key","",false,1,"PAP",-1,13,0,null));
  }
  
  /**
   * Method: readObject, used to initialize KeyHolder when the handle is deserialized
   * @throws IOException, ClassNotFoundException
   */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Deserialization bypasses the constructor, so the key registration is repeated here to keep
    // the holder filled in a receiving process.
    this.initDtoKeyHolder();
	}

    
 public static void setDtoDefValues( PAPDto dto) throws Exception {
    // Fills a fresh record with placeholders: a new GUID key, fixed text for `ID` and `File`, zero
    // for the three numeric fields and the current time. Setting the values this way leaves the
    // modified flags to whatever `setDtoValueFast` does.
    dto.setDtoValueFast(PAPDto.Pk, Utilities.generateGUID(new Object() ));
    dto.setDtoValueFast(PAPDto.ID, "iD");
    dto.setDtoValueFast(PAPDto.Type, new Integer(0));
    dto.setDtoValueFast(PAPDto.CreationTime, new Date() );
    dto.setDtoValueFast(PAPDto.InfoFlag, new Integer(0));
    dto.setDtoValueFast(PAPDto.File, "file");
    // byte[] field  Data  is null per default
    // byte[] field  SignedInfo  is null per default
    dto.setDtoValueFast(PAPDto.State, new Integer(0));
}

  /**
   * Method: getNewDto
   * @return DtoBase
   * @throws Exception
   **/
  public DtoBase getNewDto() throws Exception {
    // Stores the new instance in the inherited `dto` field as well as returning it, so the handle
    // keeps a reference to the last DTO it created.
    dto =  new PAPDto(); 
    return dto;
  }

  /*
   * Inserts the DTO with a new reference map
   *      @param dbconn	DBConnect, Datenbank-Connection wie in DBConnect definiert		
   *      @param dtoB	DtoBase, Basisklasse aller Dto's                                                                              
   *      @param dtoHandles    FastVecInt, Container enthaltend die einzufügenden Objekte
   *      @param baseHandles	DTOBaseHandle[], alle Handles, zum Zugriff auf dto.
   **/
  public int insert(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles) throws Exception {
      // A new map per top-level call means foreign-key lookups see only DTOs that were written
      // during this call.
      HashMap<String, DtoBase> map = new HashMap<String, DtoBase>();
    return _insert(dbconn, dtoB, dtoHandles, baseHandles, map);
  }
  
  /*
   * Inserts or updates the DTO with a new reference map
   *      @param dbconn	DBConnect, Datenbank-Connection wie in DBConnect definiert		
   *      @param dtoB	DtoBase, Basisklasse aller Dto's                                                                              
   *      @param dtoHandles    FastVecInt, Container enthaltend die einzufügenden Objekte
   *      @param baseHandles	DTOBaseHandle[], alle Handles, zum Zugriff auf dto.
   **/
  public int insertOrUpdate(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles) throws Exception {
   HashMap<String, DtoBase> map = new HashMap<String, DtoBase>();
    return _insertOrUpdate(dbconn, dtoB, dtoHandles, baseHandles, map);
  }
   
   /**
    * Takes a `map` shared with other handles in the same operation, so children written after this
    * DTO can read its key from the map.
    */
   public int _insert(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles, HashMap<String, DtoBase> map) throws Exception {
      int modified	= 0;

  
    PAPDto dto = (PAPDto) dtoB;
  
  
      // Index 0 marks this DTO as still pending. A repeated call after the removal below does
      // nothing and returns 0.
      if (dtoHandles.contains(0)) {
      
    // check if one of the PK's is empty -> generate it
    for (int i = 0; i < pKIndexes.length; i++) {
      // With the single key slot `{0}`, a null `Pk` gets a fresh GUID before the insert. The
      // logged index is the loop position, not the field slot.
      if (dto.getDtoValue( pKIndexes[i] ) == null) {
        dbconn.stl().debug("One of the PrimaryKey(s) is empty -> generate it for (DTO.index >"+i+")");
        dto.setDtoValueFast( pKIndexes[i], Utilities.generateGUID(new Object()));
              
      }
    }
    
    
     
    // check if one of the ForeignKey is empty -> get it from refMap (if is not there -> use the handle)
    for (int i=0; i< vecForeign.size(); i++) {
      ForeignHolder foreignHolder = vecForeign.elementAt(i);
      if (dto.getDtoValue(foreignHolder.getMyIndex()) == null) {
        dbconn.stl().debug("One of the ForeignKey(s) is empty -> generate it for (DTO.index >"+foreignHolder.getMyIndex()+")");

                dbconn.stl().debug("Try to get ForeignKey from refMap: >" + foreignHolder.getDtoName()+" with index >"+foreignHolder.getParentIndex());
        // Looks for the parent first among DTOs already written in this operation, then among the
        // DTO's own parent links. It throws if neither source yields a parent.
        DtoBase parent = map.get(foreignHolder.getDtoName());

                if (parent == null) {
                    dbconn.stl().trace("Parent from refMap is null ! ParentDTO: >" + foreignHolder.getDtoName()+" with index >"+foreignHolder.getParentIndex() + " try to get it from ParentDTO ...");
          parent = dto.getParentDto(foreignHolder.getDtoDictIndex());

        }
        if (parent == null) throw new Exception("ParentDTO (" + foreignHolder.getDtoName() + ") not found. ");
        // The parent's key slot must already be filled, which holds when the parent went through
        // its own insert earlier in the same map; otherwise the next line throws.
        Object objForeign = parent.getValues()[foreignHolder.getParentIndex()];

        if (objForeign == null) throw new Exception("ParentDTO ("+ foreignHolder.getDtoName() +
                                                    ") found but "+
                                                    "PrimaryKey (index:"+foreignHolder.getParentIndex()+" for this ForeignKey is empty");
        dto.setDtoValueFast(foreignHolder.getMyIndex(), objForeign);
      }
     } 
    
     
    // Clears the flags because an insert writes every column in `values`, not only the modified
    // ones.
    dto.setAllModifiedFields(false);
    // Publishes this DTO before the SQL runs, so later handles in the same operation can resolve
    // foreign keys to it.
    map.put("PAPDto", dto);
			PreparedStatement sql = createInsertSql(dbconn, dto.getValues(), getFields() );
            modified += dbconn.executeInsertUpdate(sql);
            // Dropping index 0 after the statement keeps this DTO from being written a second
            // time.
            dtoHandles.remove(0);
      }

     return modified;
   }
   
   /**
    * Decides between insert and update from the key state. A null or `PreferedInsertPkValue` key
    * means a new row, and any other key means an existing row that is updated only when flagged.
    */
   public int _insertOrUpdate(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles, HashMap<String, DtoBase> map) throws Exception {
      int		modified	= 0;
  	
      	PAPDto dto = (PAPDto) dtoB;
  
      	if (dtoHandles.contains(0)) {
			boolean isInsert = false;
			// check if one of the PK's is empty -> generate it
			for (int i = 0; i < pKIndexes.length; i++) {
              		Object pkObj = dto.getDtoValue( pKIndexes[i] );
              		// A `PreferedInsertPkValue` is replaced by the key it carries (`getPkFor`)
              		// instead of a generated GUID. In both cases the row counts as new, so a
              		// preset null `Pk` gives a GUID plus an insert.
              		if (pkObj == null || pkObj instanceof PreferedInsertPkValue) {
				if (pkObj == null) {
                  			dbconn.stl().debug("One of the PrimaryKey(s) is empty -> generate it for (DTO.index >"+i+")");
                  			dto.setDtoValueFast( pKIndexes[i], Utilities.generateGUID(new Object()));
                			}
				else {
                  			dbconn.stl().debug("PreferedInsertPkValue found for (DTO.index >"+i+")");
                  			dto.setDtoValueFast( pKIndexes[i], ((PreferedInsertPkValue)pkObj).getPkFor());
				}
				isInsert = true;      
              		}
            	}
    
    
     
   			// check if one of the ForeignKey is empty -> get it from refMap (if is not there -> use the handle)
    		for (int i=0; i< vecForeign.size(); i++) {
      			ForeignHolder foreignHolder = vecForeign.elementAt(i);
      			if (dto.getDtoValue(foreignHolder.getMyIndex()) == null) {
        			dbconn.stl().debug("One of the ForeignKey(s) is empty -> generate it for (DTO.index >"+foreignHolder.getMyIndex()+")");

                		dbconn.stl().debug("Try to get ForeignKey from refMap: >" + foreignHolder.getDtoName()+" with index >"+foreignHolder.getParentIndex());
        			DtoBase parent = map.get(foreignHolder.getDtoName());

                		if (parent == null) {
                    			dbconn.stl().trace("Parent from refMap is null ! ParentDTO: >" + foreignHolder.getDtoName()+" with index >"+foreignHolder.getParentIndex() + " try to get it from ParentDTO ...");
          				parent = dto.getParentDto(foreignHolder.getDtoDictIndex());
        			}
        			if (parent == null) throw new Exception("ParentDTO (" + foreignHolder.getDtoName() + ") not found. ");
        			Object objForeign = parent.getValues()[foreignHolder.getParentIndex()];

        			if (objForeign == null) throw new Exception("ParentDTO ("+ foreignHolder.getDtoName() +
                                                    ") found but "+
                                                    "PrimaryKey (index:"+foreignHolder.getParentIndex()+" for this ForeignKey is empty");
        			dto.setDtoValueFast(foreignHolder.getMyIndex(), objForeign);
      			}
     		} 
    
			// Published for both the insert and the update path, so children can take keys from an
			// updated parent too.
			map.put("PAPDto", dto);  
			if (isInsert) {				
				dto.setAllModifiedFields(false);
        PreparedStatement sql = createInsertSql (dbconn, dto.getValues(), getFields());
				modified += dbconn.executeInsertUpdate (sql);                    
                dtoHandles.remove(0);
			}
			else {
				// wenn irgendein Primary oder Foreignkey null isst oder nichts geändert, d.h. nicht Modified ist
				if ( !areKeysNotNull(dto.getValues(), "PAPDto") || ! dto.isDtoModified()) {
					dbconn.stl().trace("No PAPDto.update   Dto Primary or Foreign null or DTO has not been modified.  and remove Dto from vecDtoHandles !!!! ");
                    dtoHandles.remove(0);
				}
				else {
          // Only the flagged columns are written. The flags are not cleared here, so calling this
          // again on the same DTO would write them again.
          PreparedStatement sql = createUpdateSql( dbconn, dto.getValues(), getFields(), dto.getAllModifiedFields() );
          						modified += dbconn.executeInsertUpdate (sql);                    
                    					dtoHandles.remove(0);
				}
			}				
      	}
     	return modified;
   }

   /**
    * Updates by primary key alone: it skips foreign-key checks and writes only the modified
    * columns. A null `Pk` or an unmodified DTO just clears index 0.
    */
   public int updateWithPk(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles) throws Exception {
      int 		modified	= 0;

      	PAPDto dto = (PAPDto) dtoB;
  
      	if (dtoHandles.contains(0)) {        
         	dbconn.stl().debug("Start SQL-updateWithPk at:PAPDto");
          	if ( !arePrimaryKeysNotNull(dto.getValues(), "PAPDto") || ! dto.isDtoModified()) {
				dbconn.stl().debug("No PAPDto.updateWithPk   Dto Primary or Foreign null or DTO has not been modified.  and remove Dto from vecDtoHandles !!!! ");
                dtoHandles.remove(0);
			}
		else {
            PreparedStatement sql = createUpdateSql( dbconn, dto.getValues(), getFields(), dto.getAllModifiedFields() );
            modified += dbconn.executeInsertUpdate (sql);                    
            dtoHandles.remove(0);
			}
		}
          return modified;
         }
         
    public int deleteWithPk(DBConnect dbconn, DtoBase dtoB, FastVecInt dtoHandles, DTOBaseHandle[] baseHandles) throws Exception {
      int 		modified	= 0;
      	PAPDto dto = (PAPDto) dtoB;
      
		if (dtoHandles.contains(0)) {
		
 			dbconn.stl().debug("Start SQL-deleteWithPk at:PAPDto");
			// With a null `Pk` nothing is deleted and 0 is returned, but index 0 is still removed
			// from the pending set.
			if ( !arePrimaryKeysNotNull(dto.getValues(), "PAPDto")) {
				dbconn.stl().debug("No PAPDto.deleteWithPk Dto Primary null  and remove Dto from vecDtoHandles !!!! ");
                dtoHandles.remove(0);
				}
			else{
				PreparedStatement sql = createDeleteSql (dbconn, dto.getValues(), getFields());
        modified += dbconn.executeInsertUpdate(sql);                 
        dtoHandles.remove(0);
			}
	  	}
    return modified;
     
  }
    
  /**
   * Applies the placeholder values and appends "PAPDto" to the caller's list of filled DTO names.
   */
  public void fillAllDefault(PAPDto dto, Vector<String>vecDtoNames) throws Exception {
     setDtoDefValues(dto);
      vecDtoNames.add("PAPDto");
   }
}
