/*
 * Delegates to android.util.Base64; the output is 4 bytes for every 3 input bytes, padded.
 */
package android.taobao.util;

public class Base64 {

	/**
	 * Standard Base64 of the bytes, without line breaks.
	 */
	public static byte[] encodeBase64(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
