package com.welrerio.ge.down;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

/**
 * Takes the service's progress reports (on its worker thread) to the activity's handler.
 */
class DownListener implements DownService.OnDownListener {
	private final MainActivity activity;

	DownListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onDownUpdate(DownBean bean) {
		activity.downBean = bean;
		activity.sendMessage(activity.UPDATE_DOWN_MESS);
	}
}
