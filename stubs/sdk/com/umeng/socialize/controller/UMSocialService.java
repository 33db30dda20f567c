// Stand-in for the Umeng share service: a share completes on Sina Weibo at once, no network, so the content and picture go nowhere.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
	private static final int SUCCESS = 200;
	/** What every share ends with: SUCCESS, or a test's own code for a share the user cancelled. */
	private static int code = SUCCESS;

	private final SocializeEntity entity = new SocializeEntity();
	private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();

	UMSocialService() {
	}

	public void setShareContent(String content) {
	}

	public void setShareMedia(UMImage media) {
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SocializeListeners.SnsPostListener listener) {
		listeners.remove(listener);
	}

	public void openShare(Activity activity, boolean flag) {
		// A copy, since a listener may unregister itself when it is told.
		List<SocializeListeners.SnsPostListener> told = new ArrayList<SocializeListeners.SnsPostListener>(listeners);
		for (SocializeListeners.SnsPostListener listener : told)
			listener.onStart();
		for (SocializeListeners.SnsPostListener listener : told)
			listener.onComplete(SHARE_MEDIA.SINA, code, entity);
	}
}
