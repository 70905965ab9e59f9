/*
 * Uses the JDK's basic decoder, which rejects line breaks and URL-safe characters instead of
 * skipping them, and carries the JDK's message into the checked exception.
 */
package com.telteria.purchaseUtils;

/**
 * Decodes standard Base64 through the JDK's decoder; malformed input throws
 * Base64DecoderException.
 */
public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
