package com.lanbelor.cache;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the memory cache: registers it in the COBClassModel.
 */
public final class COBClassModelMemCache
{
	private COBClassModelMemCache()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelMemCache", COBClassModelMemCache.class, "class model of the memory cache");
	}
}
