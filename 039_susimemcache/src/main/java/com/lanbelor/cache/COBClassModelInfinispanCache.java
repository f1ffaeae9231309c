package com.lanbelor.cache;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the Infinispan cache: registers it in the COBClassModel.
 */
public final class COBClassModelInfinispanCache
{
	private COBClassModelInfinispanCache()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelInfinispanCache", COBClassModelInfinispanCache.class, "class model of the Infinispan cache");
	}
}
