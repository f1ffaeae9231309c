/*
 * Registers the SpiritSTS service definition and runs the class-model init routines of the SOAP,
 * security, DTO, cache and STS modules when the class loads, extending SusiCfgImpl with no other
 * behaviour.
 */
package com.lanbelor.stswar;

import com.lanbelor.cache.COBClassModelDBCache;
import com.lanbelor.cache.COBClassModelInfinispanCache;
import com.lanbelor.cache.COBClassModelMemCache;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.sts.COBClassModelSTS;
import com.lanbelor.susi.core.SusiCfgImpl;
import com.lanbelor.susi.http.SusiWAR;
import com.lanbelor.susi.security.COBClassModelSecurity;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.melvitro.dto.susi.COBClassModelDTO;

public class STSCfgImpl extends SusiCfgImpl {

	private static final long serialVersionUID = 1L;

	static {
		// This static block runs once, when the class is first initialised and before any instance
		// exists; the SpiritSTS class definition is added before the module init calls that
		// follow.
		COBClassModel cm = COBClassModel.instance();
		cm.addClassDef("SpiritSTS", SusiWAR.class, "the main/APP service for the Security Token Service");
		COBClassModelSoap.init();
		COBClassModelSecurity.init();
		COBClassModelDTO.init();
		COBClassModelDBCache.init();
		COBClassModelMemCache.init();
		COBClassModelInfinispanCache.init();
		COBClassModelSTS.init();
	}
}
