/*
 * Decodes default-form Base64 text and encodes bytes on a single line, both through the Android
 * codec.
 */
package com.telvaza.app.purchase;

/**
 * Base64 text for keys and signatures, on top of android.util.Base64.
 */
final class Base64 {
	static byte[] decode(String s) throws Base64DecodingException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Only the message text is carried into the checked exception.
			throw new Base64DecodingException(e.getMessage());
		}
	}

	static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
