package com.ixvarel.gateway.pushnotification.sdk.android.utils;

/**
 * Decodes the Base64 push payloads; the work is android.util.Base64's.
 */
public class Base64 {

	public static byte[] decodeFast(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
