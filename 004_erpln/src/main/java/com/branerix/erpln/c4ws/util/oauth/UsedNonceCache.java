package com.branerix.erpln.c4ws.util.oauth;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class that buffers most recent used values of nonce. Allows adding nonce onto the buffer,
 * Automatically cleans up nonces older than the maximum age.
 */
public class UsedNonceCache {

    private final int m_maxAge;
    private final Set<UsedNonce> m_usedNonce = new TreeSet<>();
    private long m_timeToVisit;

    public UsedNonceCache(int maxAge) {
        m_maxAge = maxAge;
        m_timeToVisit = 0;
    }

    /**
     * Method to update cache. Attempts to add latest nonce to the set of already used nonces. Fails (and returns false)
     * if nonce is already in the cache.
     *
     * @param nonce nonce to add
     * @return true if nonce is not in the cache (and hasn't been used), false otherwise
     */
    public boolean update(UsedNonce nonce) {
        boolean valid = false;

        if (nonce != null) {
            synchronized (m_usedNonce) {

                if (m_usedNonce.add(nonce)) {
                    checkExpiry(System.currentTimeMillis() / 1000L);
                    valid = true;
                }
            }
        }

        return valid;
    }

    /**
     * @return size of the cache
     */
    int size() {
        return m_usedNonce.size();
    }

    private void checkExpiry(long currentTime) {

        if (currentTime >= m_timeToVisit) {
            m_timeToVisit = removeExpired(currentTime);
        }
    }

    private long removeExpired(long currentTime) {
        UsedNonce next = null;
        UsedNonce oldest = new UsedNonce(currentTime - m_maxAge, ""); // add empty string to enforce comparison by timestamp
        Iterator<UsedNonce> i = m_usedNonce.iterator();

        while (i.hasNext()) {
            UsedNonce current = i.next();

            if (oldest.compareTo(current) <= 0) { // reached the nonces that have not expired
                next = current;
                break;
            }

            // forget the older ones
            i.remove();
        }

        return next != null ? next.getTimestamp() + m_maxAge : 0;
    }
}
