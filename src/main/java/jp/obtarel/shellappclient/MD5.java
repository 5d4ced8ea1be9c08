package jp.obtarel.shellappclient;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of a stream, as the resource list's "md5sum" values are written.
 */
public final class MD5 {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * Reads input to its end (without closing it) and returns the digest as 32 lowercase hex
	 * digits.
	 */
	public static String crypt(InputStream input) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[4096];
		for (int read; (read = input.read(buffer)) != -1; ) {
			digest.update(buffer, 0, read);
		}
		byte[] hash = digest.digest();
		char[] hex = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
		}
		return new String(hex);
	}
}
