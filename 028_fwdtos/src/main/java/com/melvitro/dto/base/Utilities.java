package com.melvitro.dto.base;

import java.util.UUID;

public class Utilities
{
    /**
     * @return a new globally unique ID (a random UUID) for a key of the given DTO or caller.
     */
    public static String generateGUID( Object forObject )
    {
        return UUID.randomUUID().toString();
    }
}
