package com.melvitro.dto.base;

import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Base of the server DTOs: the field values in slots (index = field index of the handle's
 * field definitions), a modified flag per slot and the DTO's dictionary and group index.
 */
public abstract class DtoBase implements Externalizable
{
    private static final long serialVersionUID = 1L;

    protected Object[] values;
    protected byte[]   modified;
    protected short    dtoDictIndex;
    protected short    dtoGroupIndex;

    /**
     * The DTO that holds this one as its child, set by a parent DTO that adds it; null for a
     * top-level DTO.
     */
    protected DtoBase  parentDto;

    public DtoBase()
    {
    }

    public abstract Object[] getValues();

    public abstract void setValues( Object[] values );

    public abstract void setDtoValue( int tag, Object value ) throws Exception;

    public abstract Object getDto( int dtoDictIndex ) throws Exception;

    public abstract void addOrSetDto( DtoBase dto ) throws Exception;

    public abstract void setDto( int dtoDictIndex, Object dto ) throws Exception;

    public abstract FilterElement createFilterElement( Filter f, FilterElement parentfel, boolean isORRelation );

    public abstract String toStringDto( boolean dumpChilds, boolean dumpAll );

    public abstract void dumpDto( OutputStream os, boolean dumpChilds, boolean dumpAll );

    public abstract void dumpDto( OutputStream os, boolean dumpChilds, boolean dumpAll, HashMap<String, DtoBase> map ) throws Exception;

    public Object getDtoValue( int index )
    {
        return values[ index ];
    }

    public Object getValue( int index )
    {
        return values[ index ];
    }

    /**
     * Stores the value in its slot as it is, without the type conversion of setDtoValue, and
     * flags the slot modified.
     */
    public void setDtoValueFast( int index, Object value )
    {
        values[ index ] = value;
        modified[ index ] = 1;
    }

    public void setAllModifiedFields( boolean isModified )
    {
        for( int i = 0; i < modified.length; i++ )
            modified[ i ] = (byte)( isModified ? 1 : 0 );
    }

    public byte[] getAllModifiedFields()
    {
        return modified;
    }

    public boolean isDtoModified()
    {
        for( int i = 0; i < modified.length; i++ )
        {
            if( modified[ i ] != 0 )
                return true;
        }
        return false;
    }

    public short getDtoDictIndex()
    {
        return dtoDictIndex;
    }

    /**
     * @return the nearest DTO above this one with the given dictionary index, or null.
     */
    public DtoBase getParentDto( short parentDictIndex )
    {
        for( DtoBase parent = parentDto; parent != null; parent = parent.parentDto )
        {
            if( parent.dtoDictIndex == parentDictIndex )
                return parent;
        }
        return null;
    }

    public void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeShort( dtoDictIndex );
        out.writeShort( dtoGroupIndex );
        out.writeObject( values );
        out.writeObject( modified );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        dtoDictIndex = in.readShort();
        dtoGroupIndex = in.readShort();
        values = (Object[])in.readObject();
        modified = (byte[])in.readObject();
    }
}
