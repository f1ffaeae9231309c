package com.lanbelor.cache;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the database cache: registers it in the COBClassModel.
 */
public final class COBClassModelDBCache
{
	private COBClassModelDBCache()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelDBCache", COBClassModelDBCache.class, "class model of the database cache");
	}
}
