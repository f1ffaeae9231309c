package com.melvitro.dto.susi;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the DTO framework: registers it in the COBClassModel (as the other class
 * models do; a repeated call replaces the entry, so it stands there once).
 */
public class COBClassModelDTO
{
    public static void init()
    {
        COBClassModel.instance().addClassDef( "COBClassModelDTO", COBClassModelDTO.class, "class model of the DTO framework" );
    }
}
