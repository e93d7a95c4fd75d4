package com.brabetix.android;

/**
 * The digests the app uses, handed on to commons-codec.
 */
public class DigestUtils {

	/**
	 * SHA-1 of the UTF-8 bytes of the text.
	 */
	public static byte[] sha(String data) {
		return org.apache.commons.codec.digest.DigestUtils.sha1(data);
	}

	public static byte[] md5(byte[] data) {
		return org.apache.commons.codec.digest.DigestUtils.md5(data);
	}
}
