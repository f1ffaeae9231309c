package com.melvitro.dto.db;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.msg.STL;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FastVecInt;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The database connection the DTO accesses work on. Its settings (url, user, password) come from
 * DtoConnect.properties beside this class. A write or fetch on a closed connection opens it for
 * that call only.
 */
public class DtoConnect extends DBConnect
{
    private final Properties settings = new Properties();

    public DtoConnect( STL objSTL ) throws SException
    {
        super( objSTL );
        try( InputStream in = DtoConnect.class.getResourceAsStream( "DtoConnect.properties" ) )
        {
            if( in == null )
                throw new IOException( "DtoConnect.properties not found" );
            settings.load( in );
        }
        catch( IOException e )
        {
            throw new SException( SExceptionInfo.UnableToOpenDtoDbConnection, "DtoConnect.properties not readable", "DtoConnect", e );
        }
    }

    /**
     * @return the data source the connection goes to (its JDBC URL).
     */
    public String dsService()
    {
        return settings.getProperty( "url" );
    }

    public boolean connectionOpen()
    {
        return connection != null;
    }

    /**
     * Opens the connection; an open connection stays as it is.
     */
    public void open() throws SException
    {
        if( connectionOpen() )
            return;
        try
        {
            connection = DriverManager.getConnection( dsService(), settings.getProperty( "user" ), settings.getProperty( "password" ) );
        }
        catch( SQLException e )
        {
            throw new SException( SExceptionInfo.UnableToOpenDtoDbConnection, e.getMessage(), "DtoConnect.open", e );
        }
    }

    public void close() throws SException
    {
        if( !connectionOpen() )
            return;
        try
        {
            connection.close();
        }
        catch( SQLException e )
        {
            throw new SException( SExceptionInfo.UnableToCloseDtoDbConnection, e.getMessage(), "DtoConnect.close", e );
        }
        finally
        {
            connection = null;
        }
    }

    public int insert( DtoBase dto, DTOBaseHandle handle ) throws Exception
    {
        return run( () -> handle.insert( this, dto, pending( handle ), new DTOBaseHandle[] { handle } ) );
    }

    public int updateWithPk( DtoBase dto, DTOBaseHandle handle ) throws Exception
    {
        return run( () -> handle.updateWithPk( this, dto, pending( handle ), new DTOBaseHandle[] { handle } ) );
    }

    public int deleteWithPk( DtoBase dto, DTOBaseHandle handle ) throws Exception
    {
        return run( () -> handle.deleteWithPk( this, dto, pending( handle ), new DTOBaseHandle[] { handle } ) );
    }

    /**
     * Runs the work on the open connection, or on one opened and closed for it.
     */
    <T> T run( Callable<T> work ) throws Exception
    {
        boolean opened = !connectionOpen();
        if( opened )
            open();
        try
        {
            return work.call();
        }
        finally
        {
            if( opened )
                close();
        }
    }

    /**
     * The DTOs still to write: the handle's own, by its dictionary index.
     */
    private static FastVecInt pending( DTOBaseHandle handle )
    {
        FastVecInt dtoHandles = new FastVecInt();
        dtoHandles.add( handle.getDtoDictIndex() );
        return dtoHandles;
    }
}
