/*
 * Wraps a single Activity so callers can show alerts and toasts through UIHelper and launch other
 * activities by class, without building intents themselves.
 */
package com.fensabex.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class ActivityUtil {

	private final Activity activity;

	public ActivityUtil(Activity activity) {
		this.activity = activity;
	}

	public void showAlert(String title, String message, final Runnable onFinished) {
		UIHelper.showAlert(activity, title, message, onFinished);
	}


	/**
	 * Delegates with a null completion callback.
	 */
	public void showAlert(String title, String message) {
		showAlert(title, message, null);
	}

	public void showToast(String message, int duration) {
		UIHelper.showToast(activity, message, duration);
	}

	public void showToast(String message) {
		UIHelper.showToast(activity, message, Toast.LENGTH_SHORT);
	}

	public void startActivity(Class<?> ac) {
		// Explicit intent aimed at the given class, resolved against the wrapped activity, with no
		// extras or flags.
		Intent in = new Intent();
		in.setClass(activity, ac);
		activity.startActivity(in);
	}

	public void startActivityForResult(Class<?> ac, int requestCode) {
		Intent in = new Intent();
		in.setClass(activity, ac);
		// The result comes back to the wrapped activity's onActivityResult with this requestCode,
		// not to this helper.
		activity.startActivityForResult(in, requestCode);		
	}
	
	
}
