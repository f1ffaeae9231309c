package com.branerix.erpln.utils.oauth10;

/**
 * Class to store nonce and timestamp values. 
 * 
 * These values are used to avoid replay attack. The UsedNonce object is used to keep a record of nonces used in the last time window when calculating the signature.
 *  
 *
 */
public class UsedNonce implements Comparable<UsedNonce> {

    private final String m_sortKey;

    public UsedNonce(long timestamp, String nonce) {
        m_sortKey = String.format("%20d&%s",timestamp, nonce == null ? "(null)" : nonce);
    }

    @Override
    public int compareTo(UsedNonce other) {
        return other == null ? 1 : m_sortKey.compareTo(other.m_sortKey);
    }

    @Override
    public int hashCode() {
        return m_sortKey.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(other == null) {
            return false;
        }

        if(other == this) {
            return true;
        }

        if(other.getClass() != getClass()) {
            return false;
        }

        return m_sortKey.equals(((UsedNonce)other).m_sortKey);
    }

    @Override
    public String toString() {
        return m_sortKey;
    }

    public long getTimestamp() {
        return Long.parseLong(m_sortKey.substring(0, m_sortKey.indexOf('&')).trim());
    }
}
