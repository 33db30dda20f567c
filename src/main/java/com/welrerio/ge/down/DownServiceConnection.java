package com.welrerio.ge.down;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrerio.ge.service.DownService;

/**
 * Hands the bound DownService to the activity and has it listen to the download.
 */
class DownServiceConnection implements ServiceConnection {
	private final MainActivity activity;

	DownServiceConnection(MainActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.downService = ((DownService.DownBinder) service).getService();
		activity.setDownListener();
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.downService = null;
	}
}
