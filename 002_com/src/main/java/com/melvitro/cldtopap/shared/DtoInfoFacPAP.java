/*
 * Builds the metadata for the PAP DTO group as an eagerly created singleton. The private
 * constructor sizes the info array from DtoDictPAP, registers the object with DtoGroupInfoFac
 * under group 13, and then fills slot PAPDto with a DtoInfo that holds nine column definitions.
 * Callers get the object through getInstance and look up infos by the index constants in
 * DtoDictPAP.
 */
package com.melvitro.cldtopap.shared;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldto.base.shared.DtoInfoFac;

public class DtoInfoFacPAP extends DtoInfoFac
{

   /**
    * Created during static initialisation, so the constructor, and with it the group registration,
    * runs once when this class is first initialised. No other instance can exist because the
    * constructor is private.
    */
   private static final DtoInfoFacPAP instance = new DtoInfoFacPAP();

   private DtoInfoFacPAP()
   {

      // -------------------------------------------------------------------------
      // Register this group and add the infos for all Dtos in this module
      super();
 
      // DtosSize is 1, so PAPDto (0) is the only valid index.
      dtoInfos     = new DtoInfo[ DtoDictPAP.DtosSize ];
      dtoGroupName = "PAP";
      dtoGroup     = 13;
      
      // The object registered here is not yet complete: the PAPDto entry is only set by the
      // statement below.
      DtoGroupInfoFac.registerDtoGroupInfoFac((DtoInfoFac)this, 13 );

      // Each DTOFieldDef starts with the field name, the PAP_ column name, the Java type and the
      // SQL type. Next comes a size (128 or 256 for the string columns, 0 for the rest) and a
      // position counting up from 0. Only Pk passes true as the ninth argument. The 9 after the
      // array equals the number of entries in it.
      dtoInfos[DtoDictPAP.PAPDto] 
           = new DtoInfo( DtoDictPAP.PAPDto, (short) 13, 
               "PAPDto",
               "com.lanbelor.dto.pap",

                  // -----------------------------------------------------------------
            new DTOFieldDef[]
                     {

                        // Fields ID's - entry 1
                        new DTOFieldDef( "Pk", "PAP_PK", "java.lang.String", "char",

                        128, 0, "", "", true,
                        "", "The primary key", 
                        "", false, 1,
                        "PAP", -1,
                        13,
                        0, null ),

                        // Fields ID's - entry 2
                        new DTOFieldDef( "ID", "PAP_ID", "java.lang.String", "varchar", 
                        128, 1, "", "", false,
                        "", "The ID of the policy or owner of the policy. ", "", false, 1, "PAP", -1,
                        13, 0, null ),

                        // Fields ID's - entry 3
                        new DTOFieldDef( "Type", "PAP_TYPE", "java.lang.Integer", "TINYINT", 0,
                        2, "", "", false, "", "Type of policy",
                        "", false, 2, "PAP", -1, 13,
                        0, null ),

                        
                        // Fields ID's - entry 4
                        new DTOFieldDef( "CreationTime", "PAP_CREATIONTIME", "java.util.Date", "Date", 0,
                        3, "", "", false, "", "CreationTime of the policy.",
                        "", false, 6, "PAP", -1, 13,
                        0, null ),

                        
                        // Fields ID's - entry 5
                        new DTOFieldDef( "InfoFlag", "PAP_INFOFLAG", "java.lang.Integer", "TINYINT", 0,
                        4, "", "", false, "", "Info flag with additional information (=Bit flag)",
                        "", false, 2, "PAP", -1, 13,
                        0, null ),

                        
                        // Fields ID's - entry 6
                        new DTOFieldDef( "File", "PAP_FILE", "java.lang.String", "varchar",
                        256, 5, "", "", false, "",
                        "Path of the file where the policy is stored, if it's not stored in the data cell.", "", false, 1, "PAP", -1, 13,
                        0, null ),

                        // Fields ID's - entry 7
                        new DTOFieldDef( "Data", "PAP_DATA", "byte[]", "BLOB", 0,  
                        6, "", "", false, "",
                        "Data of policy", "", false, 0, "PAP", -1, 13,
                        0, null ),

                        // Fields ID's - entry 8
                        new DTOFieldDef( "SignedInfo", "PAP_SIGNEDINFO", "byte[]", "BLOB", 0,  
                        7, "", "", false, "",
                        "Information about the signature of the policy.", "", false, 0, "PAP", -1, 13,
                        0, null ),

                        // Fields ID's - entry 9
                        new DTOFieldDef( "State", "PAP_STATE", "java.lang.Integer", "TINYINT", 0,
                        8, "", "", false, "", "State of the policy.",
                        "", false, 2, "PAP", -1, 13,
                        0, null ), 

                     }, 9, null, (short) -1 );

   }

   /**
    * Indexes dtoInfos directly with no range check, so any id other than 0 throws
    * ArrayIndexOutOfBoundsException.
    */
   public DtoInfo getDtoInfo( int dtoID )
   {
      return dtoInfos[ dtoID ];
   }

   public static DtoInfoFac getInstance()
   {
      // Returns the single eagerly built instance, typed as the base DtoInfoFac.
      return instance;
   }

}
