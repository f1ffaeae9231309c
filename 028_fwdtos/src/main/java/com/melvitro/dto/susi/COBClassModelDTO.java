package com.melvitro.dto.susi;

import com.lanbelor.codesystem.define.COBClassModel;
import com.melvitro.dto.db.DtoConnect;

/**
 * Registers the classes of the DTO framework in the class model.
 */
public class COBClassModelDTO
{
    private static boolean initialized = false;

    /**
     * Registers them on the first call; later calls do nothing.
     */
    public static synchronized void init()
    {
        if( initialized )
            return;
        COBClassModel.instance().addClassDef( "DtoConnect", DtoConnect.class, "the database connection of the DTOs" );
        initialized = true;
    }
}
