package com.branerix.erpln.c4ws.util.oauth;

/**
 * Helper immutable object to keep pair of nonce and timestamp in one place with some
 * useful methods for use in cache.
 */
public class UsedNonce implements Comparable<UsedNonce> {

    private final String m_sortKey;

    public UsedNonce(long timestamp, String nonce) {
        m_sortKey = String.format("%20d&%s", timestamp, nonce == null ? "(null)" : nonce);
    }

    /**
     * Compares timestamp, then nonce string
     */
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

        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other.getClass() != this.getClass()) {
            return false;
        }

        return this.m_sortKey.equals(((UsedNonce) other).m_sortKey);
    }

    @Override
    public String toString() {
        return m_sortKey;
    }

    public long getTimestamp() {
        return Long.parseLong(m_sortKey.substring(0, m_sortKey.indexOf('&')).trim());
    }
}
