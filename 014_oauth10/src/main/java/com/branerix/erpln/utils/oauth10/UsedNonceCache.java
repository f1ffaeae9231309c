package com.branerix.erpln.utils.oauth10;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 *  Keeps track of used nonce and timestamps to prevent replay attacks. 
 *  
 *  Checks for expired nonce and timestamps and frees them in a periodic manner to reduce memory consumption.
 *  
 *
 */
public class UsedNonceCache {

    private final int m_maxAge;
    private final Set<UsedNonce> m_usedNonce = new TreeSet<>();
    private long m_timeToVisit;

    /**
     * Constructor to initialize maximum allowed age 
     * 
     * @param maxAge maximum allowed oauth_timestamp age
     */
    public UsedNonceCache(int maxAge) {
        m_maxAge = maxAge;
        m_timeToVisit = 0;
    }


    /**
     * Add or update nonce
     * 
     * @param nonce nonce + timestamp object
     * @return whether nonce was accepted or not
     */
    public boolean update(UsedNonce nonce) {
        boolean accepted = false;
        if(nonce != null) {
            synchronized (m_usedNonce) {
                if(m_usedNonce.add(nonce)) {
                    checkExpiry(System.currentTimeMillis() / 1000L);
                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * Get the number of nonce values currently in cache.
     * 
     * @return number of nonce values currently in cache
     */
    int size() {
        return m_usedNonce.size();
    }

    /**
     * Perform periodic check for outdated timestamps to keep the size of the cache in control
     * 
     * @param currentTime
     */
    private void checkExpiry(long currentTime) {
        if(currentTime >= m_timeToVisit) {
            m_timeToVisit = removeExpired(currentTime);
        }
    }

    /**
     * Iterate over the set by removing all outdated nonce values and return first non-outdated value.
     * 
     * Because the nonce class sorts nonce and timestamp pairs according to timestamp order
     * the set can be scanned to one value that is not too old and existing nonce values can be removed from expired ones.
     * 
     * @param currentTime
     * @return next time to perform cleanup expressed in seconds from epoch
     */
    private long removeExpired(long currentTime) {
        UsedNonce next = null;
        UsedNonce oldest = new UsedNonce(currentTime - m_maxAge, "");
        Iterator<UsedNonce> iterator = m_usedNonce.iterator();
        while(iterator.hasNext()) {
            UsedNonce current = iterator.next();
            if(oldest.compareTo(current) <= 0) {
                next = current;
                break;
            }
            iterator.remove();
        }

        return next != null ? next.getTimestamp() + m_maxAge : 0; 
    }
}
