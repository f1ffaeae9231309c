package com.branerix.erpln.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of a text with a key text: AES-128/CBC with the first half of the SHA-256
 * of the key text, the IV an HMAC (second half as key) of the text (so equal texts give equal results and a wrong key or a
 * text that was never encrypted is detected), Base64 of IV and cipher text.
 */
public final class BlockEncryption {
	private static final int BLOCK = 16;

	private BlockEncryption() {
	}

	public static String Encrypt(String value, String key) {
		try {
			byte[] plain = value.getBytes(StandardCharsets.UTF_8);
			byte[] iv = iv(plain, key);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
			byte[] result = Arrays.copyOf(iv, BLOCK + encrypted.length);
			System.arraycopy(encrypted, 0, result, BLOCK, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the value was not encrypted with this key
	 */
	public static String DecryptToString(String value, String key) {
		byte[] data = Base64.getDecoder().decode(value);
		if (data.length < 2 * BLOCK || data.length % BLOCK != 0) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		byte[] iv = Arrays.copyOf(data, BLOCK);
		byte[] plain;
		try {
			plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, BLOCK, data.length - BLOCK);
			if (!MessageDigest.isEqual(iv, iv(plain, key))) {
				throw new IllegalArgumentException("Not an encrypted value");
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(hash(key), 0, BLOCK, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] iv(byte[] plain, String key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(hash(key), BLOCK, BLOCK, "HmacSHA256"));
		return Arrays.copyOf(mac.doFinal(plain), BLOCK);
	}

	private static byte[] hash(String key) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
	}
}
