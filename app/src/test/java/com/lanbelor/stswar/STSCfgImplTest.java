/*
 * Constructs STSCfgImpl and checks its effect on the shared COBClassModel singleton: the name
 * SpiritSTS maps to SusiWAR with its description, and each listed class-model class is registered
 * under its simple name.
 */
package com.lanbelor.stswar;

import static org.junit.Assert.assertEquals;

import com.lanbelor.cache.COBClassModelDBCache;
import com.lanbelor.cache.COBClassModelInfinispanCache;
import com.lanbelor.cache.COBClassModelMemCache;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.sts.COBClassModelSTS;
import com.lanbelor.susi.http.SusiWAR;
import com.lanbelor.susi.security.COBClassModelSecurity;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.melvitro.dto.susi.COBClassModelDTO;

import org.junit.Test;

/**
 * Loading the STS configuration registers its main service and the class models of its parts.
 */
public class STSCfgImplTest {

	@Test
	public void loadingRegistersServiceAndClassModels() throws Exception {
		// The instance is not kept; the test looks only at what the constructor registered in the
		// singleton.
		new STSCfgImpl();
		COBClassModel cm = COBClassModel.instance();
		assertEquals(SusiWAR.class, cm.getClassDef("SpiritSTS"));
		assertEquals("the main/APP service for the Security Token Service", cm.getDescription("SpiritSTS"));
		for (Class<?> model : new Class<?>[] {COBClassModelSoap.class, COBClassModelSecurity.class, COBClassModelDTO.class,
				COBClassModelDBCache.class, COBClassModelMemCache.class, COBClassModelInfinispanCache.class, COBClassModelSTS.class}) {
			// The lookup key is the class's simple name, and the stored definition must be that
			// same class.
			assertEquals(model, cm.getClassDef(model.getSimpleName()));
		}
	}
}
