/*
 * Checks that getDecodedWord, given the same two numeric arguments, reverses getEncodedWord inside
 * the password element of a credentials string. Credentials with no password or an empty one must
 * pass through unchanged.
 */
package com.branerix.erpln.ir.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConnectorUtilTest {

    @Test
    public void decodesThePasswordOfCredentialsThatGetEncodedWordMade() {
        // The encoded word must differ from the input, so the round trip below is more than the
        // identity.
        String secret = ConnectorUtil.getEncodedWord("s3cret", 0x30, 0x37);
        assertNotEquals("s3cret", secret);
        String credentials = "<credentials><username>u</username><password>" + secret + "</password></credentials>";
        assertEquals("<credentials><username>u</username><password>s3cret</password></credentials>",
                ConnectorUtil.getDecodedWord(credentials, 0x30, 0x37));
        // Without a password, or with an empty one, the credentials go on unchanged.
        assertEquals("<username>u</username>", ConnectorUtil.getDecodedWord("<username>u</username>", 0x30, 0x37));
        assertEquals("<password></password>", ConnectorUtil.getDecodedWord("<password></password>", 0x30, 0x37));
    }
}
