// Stand-in for the Umeng analytics agent: keeps the events it is given, sends nothing.
package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final List<String> events = new ArrayList<String>();

	/**
	 * Umeng's agent reports to its servers; this stub only appends to a list.
	 */
	private static void keep(String event, Context context) {
		synchronized (events) {
			events.add(event + " " + context.getClass().getName());
		}
	}

	public static void onResume(Context context) {
		keep("resume", context);
	}

	public static void onPause(Context context) {
		keep("pause", context);
	}

	public static void onError(Context context) {
		keep("error reporting", context);
	}

	public static void updateOnlineConfig(Context context) {
		keep("online config", context);
	}

	public static void reportError(Context context, String error) {
		keep("error: " + error, context);
	}
}
