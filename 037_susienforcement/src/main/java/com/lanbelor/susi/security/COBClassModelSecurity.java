package com.lanbelor.susi.security;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the SUSI security enforcement: registers it in the COBClassModel.
 */
public final class COBClassModelSecurity
{
	private COBClassModelSecurity()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelSecurity", COBClassModelSecurity.class, "class model of the SUSI security enforcement");
	}
}
