/*
 * Produces nonce strings of a fixed length, drawn with SecureRandom from the 62 ASCII letters and
 * digits.
 */
package com.branerix.erpln.utils.oauth10;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class BasicRandom implements Random {

    private static final char[] RANDOM_RANGE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray(); 

    private final int m_size;
    private final SecureRandom m_random = new SecureRandom();

    public BasicRandom(int size) {
        m_size = size;
    }

    @Override
    public String getRandom() {
        // Because an explicit character array is passed, the two boolean flags are ignored and
        // indices 0 to length-1 select from RANDOM_RANGE.
        return RandomStringUtils.random(m_size, 0, RANDOM_RANGE.length, false, false, RANDOM_RANGE, m_random);
    }
}
