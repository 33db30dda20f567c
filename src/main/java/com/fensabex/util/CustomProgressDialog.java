package com.fensabex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;

/**
 * The game's wait dialog: a turning image and a message, drawn from R.layout.customprogressdialog.
 * It keeps ProgressDialog's members; the spinner style is the one shown.
 */
public class CustomProgressDialog extends ProgressDialog {
	private CharSequence message;
	private TextView messageView;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customprogressdialog);
		messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
		showMessage();
	}

	@Override
	public void onStart() {
		super.onStart();
		findViewById(R.id.loadingImageView).startAnimation(
				AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		this.message = message;
		showMessage();
	}

	private void showMessage() {
		if (messageView != null)
			messageView.setText(message);
	}
}
