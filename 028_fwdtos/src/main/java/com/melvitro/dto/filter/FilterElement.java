package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.ForeignHolder;

import java.util.ArrayList;

/**
 * The part of a filter on one DTO type: its filter groups, each joined to the ones before with
 * AND or OR, and the elements of related DTO types joined to it.
 */
public class FilterElement
{
    private final DTOBaseHandle            handle;
    private final ArrayList<FilterGroup>   groups = new ArrayList<FilterGroup>();
    private final ArrayList<String>        relations = new ArrayList<String>();
    private final ArrayList<FilterElement> joins = new ArrayList<FilterElement>();

    FilterElement( DTOBaseHandle handle )
    {
        this.handle = handle;
    }

    public FilterGroup createANDFilterGroup( FilterValue value )
    {
        return addGroup( value, " AND " );
    }

    public FilterGroup createORFilterGroup( FilterValue value )
    {
        return addGroup( value, " OR " );
    }

    DTOBaseHandle getHandle()
    {
        return handle;
    }

    void addJoin( FilterElement child )
    {
        joins.add( child );
    }

    private FilterGroup addGroup( FilterValue value, String relation )
    {
        FilterGroup group = new FilterGroup( value );
        groups.add( group );
        relations.add( relation );
        return group;
    }

    /**
     * Appends the condition of this element and of the elements joined to it ("1=1" if none).
     * A joined element must hold the rows of the DTO whose foreign key refers to this one, or
     * the other way round.
     */
    void appendWhere( StringBuilder sql, String alias, ArrayList<Object[]> params, int[] aliases )
    {
        sql.append( "(1=1" );
        for( int i = 0; i < groups.size(); i++ )
        {
            sql.append( i == 0 ? " AND (" : relations.get( i ) );
            groups.get( i ).appendSql( sql, alias, handle, params );
        }
        sql.append( groups.isEmpty() ? ")" : "))" );
        for( FilterElement join : joins )
        {
            String joinAlias = "t" + ( ++aliases[ 0 ] );
            sql.append( " AND EXISTS (SELECT 1 FROM " ).append( join.handle.getTableName() ).append( ' ' ).append( joinAlias )
               .append( " WHERE " ).append( joinCondition( alias, join, joinAlias ) ).append( " AND " );
            join.appendWhere( sql, joinAlias, params, aliases );
            sql.append( ")" );
        }
    }

    private String joinCondition( String alias, FilterElement join, String joinAlias )
    {
        for( ForeignHolder foreign : join.handle.getForeignHolders() )
        {
            if( foreign.getDtoName().equals( handle.getDtoName() ) )
                return joinAlias + "." + join.handle.getField( foreign.getMyIndex() ).getColumn() + " = "
                        + alias + "." + handle.getField( foreign.getParentIndex() ).getColumn();
        }
        for( ForeignHolder foreign : handle.getForeignHolders() )
        {
            if( foreign.getDtoName().equals( join.handle.getDtoName() ) )
                return alias + "." + handle.getField( foreign.getMyIndex() ).getColumn() + " = "
                        + joinAlias + "." + join.handle.getField( foreign.getParentIndex() ).getColumn();
        }
        throw new IllegalStateException( "No foreign key between " + handle.getDtoName() + " and " + join.handle.getDtoName() );
    }
}
