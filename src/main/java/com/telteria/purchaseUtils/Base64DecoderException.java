/*
 * Checked exception with an optional message; Security treats it as a failed check.
 */
package com.telteria.purchaseUtils;

public class Base64DecoderException extends Exception {
	public Base64DecoderException() {
		super();
	}
	
	public Base64DecoderException(String s) {
		super(s);
	}
	
}
