/*
 * Forwards info lines and exceptions, with their stack traces, to the Android log under a tag.
 */
package com.welrerio.ge.util;

import android.util.Log;

/**
 * Log wrapper over android.util.Log.
 */
public class MMYLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}
}
