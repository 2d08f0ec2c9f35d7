package se.brisatra.quizkampen.helpers;

import android.util.Base64;

/**
 * {@link Base64} with null passed through: no input gives no output.
 */
public class Base64Helper {

	public static byte[] decode(byte[] input, int flags) {
		return input == null ? null : Base64.decode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return input == null ? null : Base64.encodeToString(input, flags);
	}
}
