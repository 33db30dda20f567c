/*
 * Asks the activity's bound download service to cancel, and does nothing while no service is
 * bound.
 */
package com.welrerio.ge.down;

import android.view.View;

/**
 * Cancels the running download.
 */
class CancelClickListener implements View.OnClickListener {
	private final MainActivity activity;

	CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.downService != null)
			activity.downService.cancel();
	}
}
