package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * Put in a primary key slot, it makes insertOrUpdate insert the DTO with this key.
 */
public class PreferedInsertPkValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object pk;

    public PreferedInsertPkValue( Object pk )
    {
        this.pk = pk;
    }

    public Object getPkFor()
    {
        return pk;
    }
}
