package com.melvitro.dto.filter;

import com.lanbelor.translog.log.msg.STL;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;

import java.util.ArrayList;

/**
 * A query for DTOs: the element of the result DTO type with its conditions, the elements joined
 * to it, and the identifier of the query for the log.
 */
public class Filter
{
    private final String  dsService;
    private final STL     objSTL;
    private String        sqlIdent;
    private FilterElement resultElement;

    public Filter( String dsService, STL objSTL )
    {
        this.dsService = dsService;
        this.objSTL = objSTL;
    }

    public void sqlIdent( String sqlIdent )
    {
        this.sqlIdent = sqlIdent;
    }

    /**
     * Starts the filter: the DTOs of this handle are the result.
     */
    public FilterElement createFetchResultAndRelation( DTOBaseHandle handle )
    {
        resultElement = new FilterElement( handle );
        return resultElement;
    }

    /**
     * Adds an element of another DTO type related to parent by a foreign key: only results with
     * a related row that meets its conditions are returned.
     */
    public FilterElement createFetchResultAndRelationJoin( FilterElement parent, DTOBaseHandle handle )
    {
        FilterElement element = new FilterElement( handle );
        parent.addJoin( element );
        return element;
    }

    public DTOBaseHandle getResultHandle()
    {
        return resultElement.getHandle();
    }

    /**
     * @param params receives, in order, the value and the field definition of each parameter
     * @return the SELECT of the return fields of the result element's DTOs
     */
    public String createSelectSql( ArrayList<Object[]> params )
    {
        StringBuilder sql = new StringBuilder( "SELECT " );
        DTOFieldDef[] returnFields = getResultHandle().getReturnFields();
        for( int i = 0; i < returnFields.length; i++ )
            sql.append( i == 0 ? "t0." : ", t0." ).append( returnFields[ i ].getColumn() );
        sql.append( " FROM " ).append( getResultHandle().getTableName() ).append( " t0 WHERE " );
        resultElement.appendWhere( sql, "t0", params, new int[] { 0 } );
        objSTL.debug( "Query " + sqlIdent + " on " + dsService );
        return sql.toString();
    }
}
