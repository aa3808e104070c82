package sse.ngts.val2legacy.security;

/**
 * Base64 text and bytes, for the keys and the encrypted passwords. The text is one line.
 */
public class Base64 {
	private Base64() {
	}

	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

	public static String byteArrayToBase64(byte[] a) {
		return java.util.Base64.getEncoder().encodeToString(a);
	}
}
