// Stand-in for the Umeng feedback SDK's callback on the feedback form, with the two methods the app implements.
package com.umeng.fb.helper;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {
	public void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap);

	public void onSubmitFB(Activity activity);
}
