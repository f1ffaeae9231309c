package com.lanbelor.susi.soap.base;

import com.lanbelor.codesystem.define.COBClassModel;

/**
 * Class model of the SUSI SOAP base: registers it in the COBClassModel.
 */
public final class COBClassModelSoap
{
	private COBClassModelSoap()
	{
	}

	public static void init()
	{
		COBClassModel.instance().addClassDef("COBClassModelSoap", COBClassModelSoap.class, "class model of the SUSI SOAP base");
	}
}
