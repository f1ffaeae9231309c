package com.lanbelor.sts;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the Security Token Service: registers it in the COBClassModel.
 */
public final class COBClassModelSTS
{
	private COBClassModelSTS()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelSTS", COBClassModelSTS.class, "class model of the Security Token Service");
	}
}
