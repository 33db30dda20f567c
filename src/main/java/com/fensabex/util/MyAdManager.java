/*
 * Records in a static flag that initialization happened; the first call sets it and later calls do
 * nothing.
 */
package com.fensabex.util;

import android.content.Context;

public class MyAdManager {

	private static boolean initialized = false;

	public static void initOnce(Context context) {
		if (!initialized) {
			initialized = true;
		}
	}
		
}
