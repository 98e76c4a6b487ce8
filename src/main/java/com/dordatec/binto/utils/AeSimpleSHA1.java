package com.dordatec.binto.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a text, as lower-case hex.
 */
public class AeSimpleSHA1 {

	public static String SHA1(String text) {
		try {
			// UTF-8 is fixed, so the digest does not depend on the platform charset.
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x keeps leading zeros and writes negative bytes as ff and the like. A byte of
				// 10 becomes "0a", and the result is always 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides SHA-1
			throw new IllegalStateException(e);
		}
	}
}
