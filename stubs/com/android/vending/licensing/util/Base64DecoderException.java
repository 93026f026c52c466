// Stand-in for the licensing library's Base64DecoderException (see Base64 beside it).
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String s) {
		super(s);
	}
}
