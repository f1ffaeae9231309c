package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import java.util.HashMap;
import java.util.Vector;

/**
 * The primary key definitions of every DTO, by DTO name; the handles register theirs.
 */
public class DtoKeyHolder
{
    private static final DtoKeyHolder instance = new DtoKeyHolder();

    private final HashMap<String, Vector<DTOFieldDef>> primaries = new HashMap<String, Vector<DTOFieldDef>>();

    public static DtoKeyHolder getInstance()
    {
        return instance;
    }

    /**
     * Registers a key field; a field of the same name already registered for the DTO is kept.
     */
    public synchronized void addPrimary( String dtoName, DTOFieldDef field )
    {
        Vector<DTOFieldDef> keys = primaries.get( dtoName );
        if( keys == null )
        {
            keys = new Vector<DTOFieldDef>();
            primaries.put( dtoName, keys );
        }
        for( DTOFieldDef key : keys )
        {
            if( key.getName().equals( field.getName() ) )
                return;
        }
        keys.add( field );
    }

    public synchronized Vector<DTOFieldDef> getPrimaries( String dtoName )
    {
        Vector<DTOFieldDef> keys = primaries.get( dtoName );
        return keys == null ? new Vector<DTOFieldDef>() : new Vector<DTOFieldDef>( keys );
    }
}
