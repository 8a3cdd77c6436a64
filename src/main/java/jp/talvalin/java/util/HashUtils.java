/*
 * Static helpers that hash a string with MessageDigest and return lowercase hex; the md5, sha1 and
 * sha256 wrappers return null when the algorithm is unavailable.
 */
package jp.talvalin.java.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	public static final String MD5 	= "MD5";
	public static final String SHA1 	= "SHA1";
	public static final String SHA256 	= "SHA-256";

	/**
	 * Each byte is printed as two digits, so 0x0A becomes "0a".
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension: byte -1 prints "ff" instead of "ffffffff".
			sb.append( String.format("%02x", 0xFF & bytes[i]) );
		}
		
		return sb.toString();
	}

	/**
	 * Throws for an unknown algorithm name; the result has two hex characters per digest byte, for
	 * example 32 for MD5 and 64 for SHA-256.
	 */
	public static String hash(String hashName, String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(hashName);
		// getBytes() uses the platform default charset, so hashes of non-ASCII text depend on it.
		md.update(str.getBytes());
		byte[] messageDigest = md.digest();

		return bytesToHexString(messageDigest);
	}

	public static String md5(String str) {
		String ret = null;
		try {
			ret = HashUtils.hash(MD5, str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public static String sha1(String str) {
		String ret = null;
		try {
			ret = HashUtils.hash(SHA1, str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public static String sha256(String str) {
		String ret = null;
		try {
			ret = HashUtils.hash(SHA256, str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	private HashUtils() {
	}
}
