/*
 * Hashes a byte array with MD5 through MessageDigest; a missing MD5 algorithm is rethrown
 * unchecked as a RuntimeException.
 */
package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/** 16字节的MD5摘要 */
	public static byte[] encrypt(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
