package com.melvitro.dto.db;

import com.lanbelor.translog.log.msg.STL;
import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A JDBC connection of the DTO framework, with its transaction log. It runs the statements the
 * handles build and converts the DTO values to and from their columns.
 */
public class DBConnect
{
    protected Connection connection;
    protected STL        objSTL;

    public DBConnect( STL objSTL )
    {
        this.objSTL = objSTL;
    }

    public STL stl()
    {
        return objSTL;
    }

    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        objSTL.debug( sql );
        return connection.prepareStatement( sql );
    }

    /**
     * Runs the statement, closes it and returns the count of rows it changed.
     */
    public int executeInsertUpdate( PreparedStatement ps ) throws Exception
    {
        try
        {
            return ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Binds a value of the given field (a java.util.Date as timestamp, null as SQL NULL).
     */
    public void setValue( PreparedStatement ps, int position, Object value, DTOFieldDef field ) throws SQLException
    {
        if( value == null )
            ps.setNull( position, sqlType( field.getTypeCode() ) );
        else if( value instanceof java.util.Date )
            ps.setTimestamp( position, new Timestamp( ( (java.util.Date)value ).getTime() ) );
        else
            ps.setObject( position, value );
    }

    public Object getValue( ResultSet rs, int position, DTOFieldDef field ) throws SQLException
    {
        switch( field.getTypeCode() )
        {
            case DTOFieldDef.TYPE_STRING:
                return rs.getString( position );
            case DTOFieldDef.TYPE_INTEGER:
                int i = rs.getInt( position );
                return rs.wasNull() ? null : Integer.valueOf( i );
            case DTOFieldDef.TYPE_DATE:
                Timestamp ts = rs.getTimestamp( position );
                return ts == null ? null : new java.util.Date( ts.getTime() );
            case DTOFieldDef.TYPE_BYTES:
                return rs.getBytes( position );
            default:
                return rs.getObject( position );
        }
    }

    private static int sqlType( int typeCode )
    {
        switch( typeCode )
        {
            case DTOFieldDef.TYPE_STRING:
                return Types.VARCHAR;
            case DTOFieldDef.TYPE_INTEGER:
                return Types.INTEGER;
            case DTOFieldDef.TYPE_DATE:
                return Types.TIMESTAMP;
            case DTOFieldDef.TYPE_BYTES:
                return Types.VARBINARY;
            default:
                return Types.NULL;
        }
    }
}
