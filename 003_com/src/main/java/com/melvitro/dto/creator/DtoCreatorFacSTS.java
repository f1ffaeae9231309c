/*
 * Registers the single creator for the STS group's assertion DTO, so that generic code can find it
 * by index or by name. The constructor fills an array and a map that share that one creator
 * instance, and all lookups read those two fields. The inner creator builds assertion DTOs and
 * handles, either fresh each call or cached on the creator.
 */
package com.melvitro.dto.creator;

import com.lanbelor.dto.sts.AssertionDto;
import com.lanbelor.dto.sts.AssertionDtoHandle;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoCreatorFac;

import java.util.HashMap;
import java.util.Vector;

public class DtoCreatorFacSTS extends DtoCreatorFac
{
	private BaseDtoCreator[] dtoCreators = null;
	private HashMap<String, BaseDtoCreator> dtoCreatorsMap = null;

	public DtoCreatorFacSTS() 
	{
		// The holders are built before the group name and number are assigned.
		initDtoHolders();
		this.dtoGroupName = "STS";
		this.dtoGroup = 14;
	}

	@Override
	public int getDtoGroupVersion() 
	{
		return 0;
	}

	@Override
	public void initDtoHolders() 
	{ 
		this.dtoCreators = new BaseDtoCreator[1];
		this.dtoCreatorsMap = new HashMap<String, BaseDtoCreator>();
		this.dtoCreators[0] = new DtoCreatorAssertionDto();
		// The array slot and the map entry refer to the same creator object.
		this.dtoCreatorsMap.put( "AssertionDto", this.dtoCreators[0] );
	}

	@Override
	public DtoCreatorFac getNewDtoCreatorFac() 
	{
		return new DtoCreatorFacSTS();
	}

	@Override
	public BaseDtoCreator getDtoCreator(int dtoDictIndex) 
	{
		// Only index 0 exists; any other index throws ArrayIndexOutOfBoundsException.
		return this.dtoCreators[dtoDictIndex];
	}

	@Override
	public BaseDtoCreator getDtoCreator(String dtoName) 
	{
		// Returns null for any name other than "AssertionDto".
		return this.dtoCreatorsMap.get( dtoName );
	}

	@Override
	public BaseDtoCreator[] getDtoCreators() 
	{
		// Returns the internal array itself, so changes made through it affect this factory.
		return this.dtoCreators;
	}
	@Override
	public HashMap<String,BaseDtoCreator> getDtoCreatorsMap() 
	{
		return this.dtoCreatorsMap;
	}

	@Override
	public Vector<DTOBaseHandle> getDtoHandlesAsVec() 
	{
		Vector<DTOBaseHandle> vec = new Vector<DTOBaseHandle>();

		for (int i = 0; i < this.dtoCreators.length; i++ )
		{
			// getDtoHandle creates a handle when none is cached, so each creator adds a non-null
			// handle.
			vec.addElement( this.dtoCreators[i].getDtoHandle() );
		}

		return vec;
	}

	@Override
	public Vector<DTOBaseHandle> getAllNotNullHandles() 
	{
		Vector<DTOBaseHandle> vec = new Vector<DTOBaseHandle>();

		for (int i = 0; i < this.dtoCreators.length; i++ )
		{
			// A creator is included only when its base handle is non-null.
			if ( this.dtoCreators[i].getBaseHandle() != null )
			{
				vec.addElement( this.dtoCreators[i].getDtoHandle() );
			}
		}

		return vec;
	}

	class DtoCreatorAssertionDto extends BaseDtoCreator
	{
		/**
		 * The setNew methods replace the cached object, while the getNew methods return new
		 * objects without caching them.
		 */
		public DtoBase             setNewDto()       
		{ 
			this.dto = new AssertionDto(); 
			return this.dto; 
		}
		public DtoBase             getNewDto()       
		{ 
			return new AssertionDto(); 
		}
		public DtoBase             getNewDto( Object[] values, byte[] modified, Object[] childsParents )       
		{ 
			return new AssertionDto(values, modified, childsParents); 
		}
		public DTOBaseHandle       setNewDtoHandle() 
		{ 
			this.handle = new AssertionDtoHandle(); 
			return this.handle; 
		}
		public DTOBaseHandle       getNewDtoHandle() 
		{ 
			return new AssertionDtoHandle(); 
		}
		/**
		 * Creates and caches the DTO on first use; later calls return the same one.
		 */
		public DtoBase             getDto()          
		{ 
			if ( this.dto == null )
			{
				this.dto = new AssertionDto();
			}
			return this.dto; 
		}
		@Override
		public DTOBaseHandle       getDtoHandle()    
		{ 
			if ( this.handle == null )
			{
				this.handle = new AssertionDtoHandle();
			}
			return this.handle; 
		}
		/**
		 * Unlike getDto, this never creates one, so it returns null until a DTO is set or created.
		 */
		public DtoBase             getCachedDto()          
		{ 
			return this.dto; 
		}
		public DTOBaseHandle       getCachedDtoHandle()    
		{ 
			return this.handle; 
		}

		public void setDto(DtoBase dto) 
		{ 
			this.dto = dto;
		}
	}
}
