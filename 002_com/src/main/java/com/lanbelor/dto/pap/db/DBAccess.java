package com.lanbelor.dto.pap.db;

import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.id.IDGenerator;
import com.melvitro.dto.db.DtoConnect;

/**
 * Base of the database accesses: the DTO connection they work on and the generator of their
 * primary keys.
 */
public class DBAccess
{
  protected DtoConnect objDtoConnect;
  protected IDGenerator objIDGenerator;

  public DBAccess(DtoConnect objDtoConnect, IDGenerator objIDGenerator) throws SException
  {
    this.objDtoConnect = objDtoConnect;
    this.objIDGenerator = objIDGenerator;
  }

  public DtoConnect getConnection()
  {
    return objDtoConnect;
  }
}
