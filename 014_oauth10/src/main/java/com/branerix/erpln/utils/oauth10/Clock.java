package com.branerix.erpln.utils.oauth10;

/**
 * Interface to provide current time. 
 *
 */
public interface Clock {

    /**
     * Get current time in seconds from the epoch:
     * (1970-1-1 00:00:00)
     * 
     * @return current time
     */
    public long getTime();
    
}
