/*
 * Redraws the progress bar, status text and speed from the activity's current DownBean whenever an
 * UPDATE_DOWN_MESS message arrives; other messages are ignored, and so is the case where there is
 * no bean yet.
 */
package com.welrerio.ge.down;

import android.os.Handler;
import android.os.Message;

import com.welrerio.ge.bean.DownBean;

/**
 * Shows the download's progress and speed on the screen when told to (what 1, UPDATE_DOWN_MESS).
 */
class DownHandler extends Handler {
	private final MainActivity activity;

	DownHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		DownBean bean = activity.downBean;
		if (msg.what != activity.UPDATE_DOWN_MESS || bean == null)
			return;
		activity.pb_downloadbar.setMax(100);
		// Gives the percent done, so 512 of 2048 bytes shows 25; while total is unknown (-1) or
		// zero, the bar stays at 0.
		activity.pb_downloadbar.setProgress(bean.total > 0 ? (int) (bean.downloaded * 100 / bean.total) : 0);
		StringBuilder sb = activity.sb;
		sb.setLength(0);
		if (bean.error != null)
			sb.append("下载失败：").append(bean.error);
		else if (bean.cancelled)
			sb.append("已取消");
		else {
			sb.append(bean.finished ? "下载完成 " : "正在下载 ").append(MainActivity.formatSize(bean.downloaded));
			if (bean.total > 0)
				sb.append("/").append(MainActivity.formatSize(bean.total));
		}
		activity.tv_down_mess.setText(sb.toString());
		// The speed is blanked once the download has finished.
		activity.tv_downSpeed.setText(bean.finished ? "" : MainActivity.formatSize(bean.speed) + "/s");
	}
}
