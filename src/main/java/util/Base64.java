/*
 * Base64 through java.util.Base64; decoding uses the MIME decoder, which ignores line breaks.
 */
package util;

public class Base64 {
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}
}
