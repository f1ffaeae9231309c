/*
 * Runs a filter's SELECT through the connection's run call and turns each row into a new DTO of
 * the filter's result type. all builds the SQL and its parameter list from the filter, binds the
 * parameters in order, and copies each row's return fields into a value array indexed by field
 * slot.
 */
package com.melvitro.dto.db;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Fetches the DTOs a filter selects: one DTO of the filter's result type per row, with the
 * return fields of its handle set and no field flagged modified.
 */
public class DtoSqlFetcher
{
    private final DtoConnect c;
    private final Filter     filter;

    public DtoSqlFetcher( DtoConnect c, Filter filter )
    {
        this.c = c;
        this.filter = filter;
    }

    @SuppressWarnings( "unchecked" )
    public <T> ArrayList<T> all() throws Exception
    {
        return c.run( () ->
        {
            ArrayList<Object[]> params = new ArrayList<Object[]>();
            String sql = filter.createSelectSql( params );
            DTOBaseHandle handle = filter.getResultHandle();
            DTOFieldDef[] returnFields = handle.getReturnFields();
            ArrayList<T> result = new ArrayList<T>();
            PreparedStatement ps = c.prepareStatement( sql );
            try
            {
                // Each params entry is {value, field definition}, added in the order its ? appears
                // in the SQL, so entry i binds JDBC parameter i+1.
                for( int i = 0; i < params.size(); i++ )
                    c.setValue( ps, i + 1, params.get( i )[ 0 ], (DTOFieldDef)params.get( i )[ 1 ] );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    // Sized for every field of the DTO; slots of fields that are not return fields
                    // stay null.
                    Object[] values = new Object[ handle.getFields().length ];
                    for( int i = 0; i < returnFields.length; i++ )
                        values[ returnFields[ i ].getIndex() ] = c.getValue( rs, i + 1, returnFields[ i ] );
                    DtoBase dto = handle.getNewDto();
                    dto.setValues( values );
                    // Cleared after setValues so a freshly loaded DTO starts with no field flagged
                    // modified.
                    dto.setAllModifiedFields( false );
                    result.add( (T)dto );
                }
            }
            finally
            {
                ps.close();
            }
            return result;
        } );
    }
}
