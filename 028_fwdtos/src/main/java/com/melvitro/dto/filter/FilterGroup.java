/*
 * Holds one group of conditions and renders it as a parenthesised run of "alias.column operator ?"
 * terms. It adds each term's value and field definition to the parameter list in the same order as
 * its marker, and records for each condition the connector written before it.
 */
package com.melvitro.dto.filter;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.util.ArrayList;

/**
 * Conditions joined with AND or OR; in SQL the group stands in parentheses, in which AND binds
 * before OR.
 */
public class FilterGroup
{
    private final ArrayList<FilterValue> values = new ArrayList<FilterValue>();
    private final ArrayList<String>      relations = new ArrayList<String>();

    FilterGroup( FilterValue first )
    {
        values.add( first );
        // The first condition gets an empty connector, so the group never starts with AND or OR.
        relations.add( "" );
    }

    public void setANDValue( FilterValue value )
    {
        values.add( value );
        relations.add( " AND " );
    }

    public void setORValue( FilterValue value )
    {
        values.add( value );
        relations.add( " OR " );
    }

    void appendSql( StringBuilder sql, String alias, DTOBaseHandle handle, ArrayList<Object[]> params )
    {
        sql.append( "(" );
        for( int i = 0; i < values.size(); i++ )
        {
            FilterValue value = values.get( i );
            DTOFieldDef field = handle.getField( value.getFieldIndex() );
            // Example: alias t0, a condition on column A with "=", then one on B with ">" added by
            // setORValue, gives (t0.A = ? OR t0.B > ?).
            sql.append( relations.get( i ) ).append( alias ).append( '.' ).append( field.getColumn() )
               .append( ' ' ).append( value.getOperator() ).append( " ?" );
            params.add( new Object[] { value.getValue(), field } );
        }
        sql.append( ")" );
    }
}
