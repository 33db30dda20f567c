package com.fensabex.weidotaclient.iab;

/**
 * Base64 on one line, as stored preference strings need it; hands on to the platform's codec.
 */
public class Base64 {
	private Base64() {
	}

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
