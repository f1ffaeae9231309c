/*
 * Supplies creators for the DTOs of group PAP (13). The constructor calls initDtoHolders, which
 * puts one DtoCreatorPAPDto into both an array indexed by DtoDictPAP constants and a map keyed by
 * name, so both lookups return the same creator. Each creator either makes a fresh PAPDto or
 * PAPDtoHandle, or keeps one cached in its dto and handle fields. getNewDtoCreatorFac returns a
 * separate factory whose creators and caches are not shared with this one.
 */
package com.melvitro.dto.creator;

import com.lanbelor.dto.pap.PAPDto;
import com.lanbelor.dto.pap.PAPDtoHandle;
import com.melvitro.cldtopap.shared.DtoDictPAP;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoCreatorFac;

import java.util.HashMap;
import java.util.Vector;

public class DtoCreatorFacPAP extends DtoCreatorFac
{

    /**
     * Both holders stay null until initDtoHolders runs, and the constructor calls it first.
     */
    private BaseDtoCreator[] dtoCreators    = null;
    private HashMap<String, BaseDtoCreator> dtoCreatorsMap   = null;

    public DtoCreatorFacPAP()
    {
        initDtoHolders();
        dtoGroupName = "PAP";
        dtoGroup     = 13;
    }

    public int getDtoGroupVersion()
    {
        return DtoDictPAP.DtoBuildVersion;
    }

    /**
     * Calling this again replaces both holders with new creators, which drops any dto or handle
     * the old ones had cached.
     */
    public void initDtoHolders()
    {
        dtoCreators = new BaseDtoCreator[ DtoDictPAP.DtosSize ];
        dtoCreatorsMap = new HashMap<String, BaseDtoCreator>();
        
        dtoCreators[ DtoDictPAP.PAPDto ] = new DtoCreatorPAPDto();
        
        // entry in the hashmap ...
        dtoCreatorsMap.put( "PAPDto", dtoCreators[ DtoDictPAP.PAPDto ] );
        
    }

    public DtoCreatorFac getNewDtoCreatorFac()
    {
        return new DtoCreatorFacPAP();
    }

    /**
     * The index must be a DtoDictPAP constant; any value other than 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public BaseDtoCreator getDtoCreator( int  dtoDictIndex )
    {
        return dtoCreators[ dtoDictIndex ];
    }

    public BaseDtoCreator getDtoCreator( String  dtoName )
    {
        // HashMap.get returns null for a name that is not registered.
        return dtoCreatorsMap.get( dtoName );
    }
    
    public BaseDtoCreator[] getDtoCreators()
    {
        // Returns the live array. Replacing an element changes lookups by index but leaves the
        // name map as it was.
        return dtoCreators;
    }

    public HashMap<String,BaseDtoCreator>  getDtoCreatorsMap()
    {
        return dtoCreatorsMap;
    }    
    
    /**
     * @see com.melvitro.dto.base.creator.DtoCreatorFac#getDtoHandlesAsVec()
     */
    public Vector<DTOBaseHandle> getDtoHandlesAsVec()
    {   
        Vector<DTOBaseHandle>  vec = new  Vector<DTOBaseHandle>();
        for( int  i =0; i < dtoCreators.length; i++ )
        {   
            // getDtoHandle creates and caches a handle when none exists, so each element added is
            // non-null.
            vec.addElement( dtoCreators[i].getDtoHandle() );
        }
        return vec;
    }

    /**
     * @see com.melvitro.dto.base.creator.DtoCreatorFac#getAllNotNullHandles()
     */
    public Vector<DTOBaseHandle>  getAllNotNullHandles()
    {   
        Vector<DTOBaseHandle>  vec = new  Vector<DTOBaseHandle>();
        
        for( int  i =0; i < dtoCreators.length; i++ )
        {
            // The test uses getBaseHandle, but the element added comes from getDtoHandle.
            if( dtoCreators[i].getBaseHandle() != null )
                vec.addElement( dtoCreators[i].getDtoHandle() );
        }
        return vec;
    }    
    
    // ----------------------------------------------------------------------------------------------------------
    // Here follows all DtoCreators

    class DtoCreatorPAPDto extends BaseDtoCreator
    {
        public DtoBase setNewDto()
        {
            // Replaces the cached dto, whereas getNewDto below leaves the cache untouched.
            dto = new PAPDto();
            return dto;
        }

        public DtoBase getNewDto( )
        {
            return new PAPDto();
        }

        public DtoBase getNewDto( Object[] values, byte[] modified, Object[] childsParents  )
        {
            return new PAPDto( values, modified, childsParents );
        }

        public DTOBaseHandle setNewDtoHandle()
        {
            handle = new PAPDtoHandle();
            return  handle;
        }

        public DTOBaseHandle getNewDtoHandle()
        {
            return new PAPDtoHandle();
        }

        public DtoBase getDto()
        {
            // Lazily creates and caches a dto on first use; later calls return the same object
            // until setNewDto or setDto replaces it.
            if( dto == null )
                dto = new PAPDto();

            return dto;
        }

        public DTOBaseHandle getDtoHandle()
        {
            if( handle == null )
                handle = new PAPDtoHandle();

            return handle;
        }

        public DtoBase getCachedDto()
        {
            // Can return null, because unlike getDto it never creates anything.
            return dto;
        }

        public DTOBaseHandle getCachedDtoHandle()
        {
            return handle;
        }

        public void setDto( DtoBase dto ) 
        {
        	this.dto = dto;
        }
    }

}
