/*
 * Round-trips passwords through PasswordEncryption and BlockEncryption and lists inputs that
 * BlockEncryption.DecryptToString must refuse with IllegalArgumentException.
 */
package com.branerix.erpln.util.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PasswordEncryptionTest {

    /**
     * Any returned value fails the test; only IllegalArgumentException counts as a refusal, and
     * any other exception fails the test as well.
     */
    private static void assertRefused(String value, String key) {
        try {
            BlockEncryption.DecryptToString(value, key);
            fail("decrypted " + value);
        } catch (IllegalArgumentException e) {
            // expected: C4WSProperties then uses the value as it is
        }
    }

    @Test
    public void encryptedPasswordsComeBackAndOthersAreRefused() {
        String encrypted = PasswordEncryption.getEncryptionPassword("s3cr&t é");
        assertNotEquals("s3cr&t é", encrypted);
        // The same input must give the same cipher text both times, so encryption here does not
        // vary from call to call.
        assertEquals(encrypted, PasswordEncryption.getEncryptionPassword("s3cr&t é"));
        assertEquals("s3cr&t é", PasswordEncryption.getDecryptedPasswords(encrypted));
        // An empty password must also survive the round trip.
        assertEquals("", PasswordEncryption.getDecryptedPasswords(PasswordEncryption.getEncryptionPassword("")));

        // Refused inputs: text that is not cipher text, a fixed encoded value, and cipher text
        // made with another key; the last assertion shows the matching key works.
        assertRefused("plainpassword", "key");
        assertRefused("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "key");
        assertRefused(BlockEncryption.Encrypt("secret", "one key"), "another key");
        assertEquals("secret", BlockEncryption.DecryptToString(BlockEncryption.Encrypt("secret", "one key"), "one key"));
    }
}
