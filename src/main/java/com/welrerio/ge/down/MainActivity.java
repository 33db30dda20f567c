/*
 * Runs a download screen that starts and binds a download service and wires the cancel and
 * download buttons to listener objects that receive this activity. It also offers sendMessage for
 * posting what codes to a handler. The downService field starts null, so setDownListener needs it
 * assigned first.
 */
package com.welrerio.ge.down;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;
import com.welrerio.ge.util.MMYLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MainActivity extends Activity{
	private Button downloadButton;
	final int UPDATE_DOWN_MESS = 1;
	private Button cancel = null;
	EditText urlEdit = null;
	EditText nameEdit = null;
	DownService downService = null;
	TextView tv_down_mess = null;
	TextView tv_downSpeed = null;
	ProgressBar pb_downloadbar = null;
	StringBuilder sb = new StringBuilder();
	
	DownBean downBean = null;
	private void logInfo(String message){
		MMYLog.i(this.getClass().toString(), message);
	}
	private void logError(Throwable e){
		MMYLog.e(this.getClass().toString(), e);
	}

	Handler handler = new DownHandler(this);
	private final DownServiceConnection connection = new DownServiceConnection(this);

	/**
	 * Starting as well as binding keeps the service alive after onDestroy unbinds it.
	 */
	private void startAndBindService() {
		Intent intent = new Intent(MainActivity.this, DownService.class);
		startService(intent);
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	/**
	 * Zero or negative input gives an empty string. Above 1024 kilobytes it shows megabytes to two
	 * places, otherwise kilobytes to one: 2048 gives 2.0K, 3145728 gives 3.00M, and exactly
	 * 1048576 gives 1024.0K.
	 */
	public static String formatSize(double bytes) {
		String message = "";
		if (bytes > 0) {
			// The # before the point drops a leading zero, so 512 bytes format as .5K.
			DecimalFormat df = new DecimalFormat("#.0");
			if (bytes / 1024 > 1024) {
				df = new DecimalFormat("#.00");
				message = df.format(new BigDecimal(bytes / 1024 / 1024)) + "M";
			} else {
				message = df.format(new BigDecimal(bytes / 1024)) + "K";
			}
		}
		return message;
	}

	/**
	 * Sends a message carrying only the what code, taken from the handler's message pool.
	 */
	final void sendMessage(int what) {
		Message message = handler.obtainMessage();
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * 设置下载监听
	 */
	final void setDownListener() {
		// This dereferences downService, which starts null in this class, so it must run only
		// after that field has been assigned.
		downService.setOnDownListener(new DownListener(this));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		downloadButton = (Button) findViewById(R.string.cancel);
		nameEdit = (EditText) findViewById(R.string.delete_all);
		urlEdit = (EditText) findViewById(R.string.ok);
		downloadButton = (Button) findViewById(R.string.cancel);
		cancel = (Button) findViewById(R.string.hello);
		pb_downloadbar = (ProgressBar) findViewById(R.string.app_name);
		tv_down_mess = (TextView) findViewById(R.string.close);
		tv_downSpeed = (TextView) findViewById(R.string.send);
		startAndBindService();
		// 取消下载
		cancel.setOnClickListener(new CancelClickListener(this));
		downloadButton.setOnClickListener(new ButtonClickListener(this));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.dimen.dialog_left_margin, menu);
		return true;
	}

	protected void onDestroy() {
		// Lets go of the service only: started, it goes on with a running download.
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * Only defers to the superclass, so the binding and any download carry on while the activity
	 * is stopped.
	 */
	protected void onStop() {
		super.onStop();
	}

}
