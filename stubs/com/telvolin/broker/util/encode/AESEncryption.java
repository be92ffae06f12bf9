/*
 * Stand-in for the broker framework's AES helper (the framework can't be had here).
 * AES/ECB/PKCS5Padding with the 16-byte key named by the system property broker.aes.key.
 */
package com.telvolin.broker.util.encode;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
	private static final SecretKeySpec KEY = new SecretKeySpec(
			System.getProperty("broker.aes.key", "magent-aes-key16").getBytes(StandardCharsets.UTF_8), "AES");

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY);
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, KEY);
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
