/*
 * Activity whose only behavior is showing the announce_board layout when it is created.
 */
package com.fensabex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.fensabex.weidotaclient.R;

public class CustomBoard extends Activity {

	@SuppressWarnings("unused")
	private AlertDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announce_board);
	}

}
