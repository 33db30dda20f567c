/*
 * Reads the URL and name from the activity's edit fields and asks its bound download service to
 * start fetching.
 */
package com.welrerio.ge.down;

import android.view.View;
import android.widget.Toast;

/**
 * Starts downloading the typed URL under the typed name.
 */
class ButtonClickListener implements View.OnClickListener {
	private final MainActivity activity;

	ButtonClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		String url = activity.urlEdit.getText().toString().trim();
		if (activity.downService == null || url.length() == 0)
			return;
		// A false return from download is taken to mean a download is already running; the name is
		// passed untrimmed.
		if (!activity.downService.download(url, activity.nameEdit.getText().toString()))
			Toast.makeText(activity, "正在下载，请稍候", Toast.LENGTH_SHORT).show();
	}
}
