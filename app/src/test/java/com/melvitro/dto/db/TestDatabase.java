package com.melvitro.dto.db;

import com.lanbelor.translog.log.msg.STL;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Scanner;

/**
 * The tests' access to this machine's MariaDB through the DTO connection settings: creates the
 * tables of a shipped schema and removes the rows a test wrote.
 */
public class TestDatabase
{
    /**
     * @return a closed connection, after the schema's table was created if missing.
     */
    public static DtoConnect connect( String schemaResource ) throws Exception
    {
        DtoConnect c = new DtoConnect( new STL( "test" ) );
        InputStream in = TestDatabase.class.getResourceAsStream( schemaResource );
        String sql = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next().trim();
        in.close();
        c.open();
        Statement st = c.connection.createStatement();
        st.execute( sql.substring( 0, sql.length() - 1 ) );
        st.close();
        c.close();
        return c;
    }

    public static void delete( DtoConnect c, String sql, String value ) throws Exception
    {
        c.run( () ->
        {
            PreparedStatement ps = c.connection.prepareStatement( sql );
            ps.setString( 1, value );
            return c.executeInsertUpdate( ps );
        } );
    }
}
