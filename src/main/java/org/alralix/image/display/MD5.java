/*
 * Turns a string into a 32-character lowercase hex MD5 name.
 */
package org.alralix.image.display;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 字符串的 MD5 (32 位小写十六进制), 用作图片在磁盘缓存中的文件名
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
			// Signum 1 keeps the digest positive, and %032x puts back leading zeros the number
			// drops.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
