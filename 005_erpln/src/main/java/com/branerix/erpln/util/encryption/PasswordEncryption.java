package com.branerix.erpln.util.encryption;

/**
 * Encrypts the passwords that are stored in the configuration files and sent to the ERP backend,
 * with BlockEncryption and the key of this project.
 */
public final class PasswordEncryption {
	private static final String KEY = "com.branerix.erpln.util.encryption.PasswordEncryption";

	private PasswordEncryption() {
	}

	public static String getEncryptionPassword(String cleartext) {
		return BlockEncryption.Encrypt(cleartext == null ? "" : cleartext, KEY);
	}

	/**
	 * @throws IllegalArgumentException when the value was not made by getEncryptionPassword
	 */
	public static String getDecryptedPasswords(String encrypted) {
		return BlockEncryption.DecryptToString(encrypted, KEY);
	}
}
