/*
 * Builds the single metadata factory for DTO group 14, named STS, which registers itself with
 * DtoGroupInfoFac when the class loads. It then describes AssertionDto and its five fields.
 * Callers get the shared instance through getInstance and look up entries by dictionary index.
 */
package com.melvitro.cldtosts.shared;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldto.base.shared.DtoInfoFac;

public class DtoInfoFacSTS extends DtoInfoFac{

    private static final DtoInfoFacSTS instance=new DtoInfoFacSTS();
    private DtoInfoFacSTS(){
        super();
        // The array has one slot, the same count as DtosSize in DtoDictSTS.
        dtoInfos = new DtoInfo[1];
        dtoGroupName="STS";
        dtoGroup=14;

        // Registration runs once, because the constructor is private and only the static instance
        // calls it.
        DtoGroupInfoFac.registerDtoGroupInfoFac(this,dtoGroup);
        // Slot 0 matches AssertionDto = 0 in DtoDictSTS, so getDtoInfo(AssertionDto) returns this
        // entry.
        dtoInfos[0]= new DtoInfo((short)0,(short)14,"AssertionDto","com.lanbelor.dto.sts",
	new DTOFieldDef[]{
		// AssertionDtoHandle.Pk
		new DTOFieldDef("Pk","ASS_PK","java.lang.String","char",128,0,"","",true,"","The primary key - the assertion ID is used ","",false,1,"ASS",-1,14,0,null)
		// AssertionDtoHandle.creationDate
		,new DTOFieldDef("creationDate","ASS_CDA","java.util.Date","Date",0,1,"","",false,"","the creatin date of the assertion","",false,6,"ASS",-1,14,0,null)
		// AssertionDtoHandle.validTo
		,new DTOFieldDef("validTo","ASS_TDA","java.util.Date","Date",0,2,"","",false,"","valid date of the assertion TO","",false,6,"ASS",-1,14,0,null)
		// AssertionDtoHandle.validFrom
		,new DTOFieldDef("validFrom","ASS_FDA","java.util.Date","Date",0,3,"","",false,"","valid date of the assertion FROM","",false,6,"ASS",-1,14,0,null)
		// AssertionDtoHandle.state
		,new DTOFieldDef("state","ASS_STA","java.lang.Integer","TINYINT",0,4,"","",false,"","The state of the assertion ","",false,2,"ASS",-1,14,0,null)
	},5,null,(short)-1);

    }

    public static DtoInfoFac getInstance(){
        return instance;
    }
    /**
     * No range check is done here: any index other than 0 throws ArrayIndexOutOfBoundsException.
     */
    public DtoInfo getDtoInfo(int dtoDictIndex){return dtoInfos[dtoDictIndex];}
}
