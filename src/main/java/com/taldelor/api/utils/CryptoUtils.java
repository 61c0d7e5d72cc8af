/*
 * Encrypts and decrypts byte arrays with AES in CBC mode. encrypt puts a fresh random IV in front
 * of the cipher text, and decrypt takes the IV back from the first 16 bytes, so each output
 * carries its own IV.
 */
package com.taldelor.api.utils;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a random 16-byte IV written before the cipher text.
 */
public final class CryptoUtils {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		// For 10 plaintext bytes, PKCS5 padding gives 16 cipher bytes, so the output is 32 bytes.
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return out;
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// init throws unless the key is 16, 24 or 32 bytes. Data shorter than 16 bytes cannot
		// supply an IV and also throws.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
